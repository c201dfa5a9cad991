/*
 * Imports a pipe-delimited DIFACT text file and turns each operation in it into a purchase note
 * plus financial entries. processarArquivo reads the file line by line and checks each line's pipe
 * count against a fixed layout. It fills three maps (clients, operations with their documents, and
 * Sacado records) and keeps per-type counters that must match the 99 trailer. gravarOperacoes then
 * walks the operations inside one transaction: it builds each note from XML, resolves or creates
 * partners, addresses, neighborhoods, cities and states along the way, and afterwards confirms the
 * notes. Parameters must be loaded by the constructor first, and the writing methods depend on the
 * maps, empresaVO and dwfFacade filled in during parsing.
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
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Holds the state of one import run: parameter codes loaded once per instance, the parsed file
 * content, and counters reported at the end. The resolve and gerar methods read the maps and
 * dwfFacade, so they only work after processarArquivo has parsed a file on this instance.
 */
public class ImportacaoExportacaoDIFACTHelper {

    //Variáveis parametros
    private BigDecimal codParcIOF = BigDecimal.ZERO;
    /**
     * Parameter codes read by carregaParametros from the CONFIGINTDIFACT XML; each one starts at
     * zero. The IOF group feeds gerarFinanceiroIOF. The Desp group feeds gerarFinanceiroDesp and
     * the note header. The Rec group, codChequeRec and codDupliRec feed gerarFinanceiroDoc.
     */
    private BigDecimal codNatIOF = BigDecimal.ZERO;
    private BigDecimal codCenCusIFO = BigDecimal.ZERO;
    private BigDecimal codProjIFO = BigDecimal.ZERO;
    private BigDecimal codTopIOF = BigDecimal.ZERO;
    private BigDecimal codTipTitIOF = BigDecimal.ZERO;
    private BigDecimal codNatDesp = BigDecimal.ZERO;
    private BigDecimal codCenCusDesp = BigDecimal.ZERO;
    private BigDecimal codProjDesp = BigDecimal.ZERO;
    private BigDecimal codTopDesp = BigDecimal.ZERO;
    /**
     * TOP used for the generated note; processarArquivo rejects it up front through
     * validarTopEmiteNota when it is set to emit notes.
     */
    private BigDecimal codTopNota = BigDecimal.ZERO;
    private BigDecimal codTipTitDesp = BigDecimal.ZERO;
    private BigDecimal codTipVendaDesp = BigDecimal.ZERO;
    /**
     * Product codes of the three one-unit items that buildXmlNota puts on every note, priced with
     * the operation's expenses, purchase and AdValorem values in that order.
     */
    private BigDecimal codServDespFomentos = BigDecimal.ZERO;
    private BigDecimal codServDespCompra = BigDecimal.ZERO;
    private BigDecimal codServAdValorem = BigDecimal.ZERO;
    private BigDecimal codNatRec = BigDecimal.ZERO;
    private BigDecimal codCenCusRec = BigDecimal.ZERO;
    private BigDecimal codProjRec = BigDecimal.ZERO;
    private BigDecimal codTopRec = BigDecimal.ZERO;
    /**
     * Title types for received documents: gerarFinanceiroDoc uses codChequeRec for type CH,
     * codDupliRec for type DP, and zero for any other type.
     */
    private BigDecimal codChequeRec = BigDecimal.ZERO;
    private BigDecimal codDupliRec = BigDecimal.ZERO;
    /**
     * The single company matched by the 00 header's CPF/CNPJ. It is set only when a 00 record is
     * read, and its CODEMP goes into every note, item and financial entry.
     */
    private DynamicVO empresaVO;

    /**
     * Counts of entities created during gravarOperacoes, shown in the summary message; they start
     * at zero with the instance and are only ever incremented.
     */
    private int countEnd = 0;
    private int countBai = 0;
    private int countCid = 0;
    private int countEst = 0;
    private int countParc = 0;
    private int countCtt = 0;
    private int countDocs = 0;
    private int countNotas = 0;
    /**
     * Replaced, not added to, by totNotasConfirmadas with the number of generated notes whose
     * STATUSNOTA is 'L'.
     */
    private BigDecimal countNotasConf = BigDecimal.ZERO;
    /**
     * Set when any note confirmation throws; it only adds a remark to the summary, because those
     * failures are not rethrown.
     */
    private boolean errosCofirma = false;

    //Mapas
    private Map<BigDecimal, Cliente> mapClientes;
    /**
     * Parsed file content, rebuilt at the start of each processarArquivo call: Sacado records
     * keyed by zero-padded CPF/CNPJ, clients by numeric code, operations by numeric operation
     * number. put overwrites, so a repeated key keeps only the last record and only the phones and
     * contacts read after it.
     */
    private Map<String, Sacado> mapSacados;
    /**
     * Iterated as a HashMap in gravarOperacoes, so notes are generated in no fixed order relative
     * to the file.
     */
    private Map<BigDecimal, Operacao> mapOperacoes;

    /**
     * Set in processarArquivo and shared by every resolve and gerar method.
     */
    private EntityFacade dwfFacade;

    //Variáveis temporárias
    private int nroLinha = 1;
    /**
     * Line counters per record type: index i counts type 0(i+1), so index 0 counts 01 lines and
     * index 7 counts 08 lines. verificaContagem compares them with the trailer in the same
     * positions.
     */
    private int[] countRecords = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Passed to CACHelper when the note header is included, and used to append the summary message
     * to the response body.
     */
    private ServiceContext ctx;
    private Header header;
    /**
     * Code of the line being parsed. stringToBigDecimal and the record constructors quote it,
     * together with nroLinha, in their error messages.
     */
    private String registro = "";
    /**
     * Used for the native SQL queries against TDDCAM and TGFCAB.
     */
    private JdbcWrapper jdbc;

    /**
     * Loads the parameters immediately, so a missing or unreadable configuration fails when the
     * helper is constructed, before any file is opened.
     */
    public ImportacaoExportacaoDIFACTHelper(ServiceContext ctx, JdbcWrapper jdbc) throws Exception {
        this.ctx = ctx;
        this.jdbc = jdbc;
        carregaParametros();
    }

    /**
     * Reads every parameter code from one XML text stored in the system parameters and keeps it in
     * the fields above for the rest of the run.
     */
    private void carregaParametros() throws Exception {
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            // Looks up the row keyed by CONFIGINTDIFACT and zero; its TEXTO column holds XML whose
            // root element carries one attribute per parameter name.
            DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"CONFIGINTDIFACT", BigDecimal.ZERO});
            Document doc = XMLUtils.buildDocumentFromString((String) confVO.getProperty("TEXTO"));
            // All parameters are attributes of the root element, so the root is detached and read
            // directly without walking any child elements.
            Element parametros = doc.detachRootElement();
            codParcIOF = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codParcIOF");
            codNatIOF = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codNatIOF");
            codCenCusIFO = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codCenCusIFO");
            codProjIFO = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codProjIFO");
            codTopIOF = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codTopIOF");
            codTipTitIOF = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codTipTitIOF");
            codNatDesp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codNatDesp");
            codCenCusDesp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codCenCusDesp");
            codProjDesp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codProjDesp");
            codTopDesp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codTopDesp");
            codTopNota = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codTopNota");
            codTipTitDesp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codTipTitDesp");
            codTipVendaDesp = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codTipVendaDesp");
            codServDespFomentos = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codServDespFomentos");
            codServDespCompra = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codServDespCompra");
            codServAdValorem = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codServAdValorem");
            codNatRec = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codNatRec");
            codCenCusRec = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codCenCusRec");
            codProjRec = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codProjRec");
            codTopRec = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codTopRec");
            codChequeRec = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codChequeRec");
            codDupliRec = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "codDupliRec");
        } catch (Exception e) {
            // Any failure in the block, whether the row is missing, TEXTO is not valid XML or a
            // cast fails, is reported as the same parameters-not-configured error, and the
            // original exception is not attached.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00477", new MGEModelException("Não foram encontrados parâmetros para importação, acesse a tela Parâmetros de importação DIFACT e configure."));
        } finally {
            // The session opened just for this lookup is closed on success and on failure.
            JapeSession.close(hnd);
        }
    }

    /**
     * Validates the setup, parses the whole file into memory, checks the trailer counts, then
     * writes everything through gravarOperacoes and reports what was created. Parsing runs in its
     * own session, which is closed before writing starts, so nothing is written while the file is
     * still being checked.
     */
    public void processarArquivo(FileItem file) throws Exception {
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            // Both checks run before the file is read, so a missing custom field or a TOP that
            // emits notes stops the import before any line is parsed.
            validaDicionarioDados();
            validarTopEmiteNota(codTopNota);
            // InputStreamReader is built without a charset, so the platform default decides how
            // the bytes are decoded.
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(file.getInputStream()));
            String linha = bufReader.readLine();
            // Reset for each file: error messages count lines from 1, and the 00 check below
            // depends on it.
            nroLinha = 1;
            mapClientes = new HashMap<BigDecimal, Cliente>();
            mapSacados = new HashMap<String, Sacado>();
            mapOperacoes = new HashMap<BigDecimal, Operacao>();

            Trailler trailler = null;

            dwfFacade = EntityFacadeFactory.getDWFFacade();
            while (linha != null) {
                // Each line gets its own Scanner split on a literal pipe. Pattern.quote is needed
                // because a bare "|" is regex alternation and would not split on the pipe
                // character.
                Scanner scanner = new Scanner(linha);
                scanner.useDelimiter(Pattern.quote("|"));
                TrimmedScanner tscanner = new TrimmedScanner(scanner);

                // The first token is the record code. It is kept in the registro field so that
                // errors raised while reading the rest of the line can name it.
                registro = tscanner.next();
                // Registro rejects unknown codes and records the expected and actual pipe counts;
                // the comparison below aborts the import on the first mismatch.
                Registro r = new Registro(registro, linha);
                if (r.numItensLay != r.numItensReal) {
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00478", new IllegalArgumentException(String.format("Erro de Layout Linha %s .Registro %s deveria ter %d itens mas tem %d itens.", nroLinha, registro, r.numItensLay, r.numItensReal)));
                }
                if ("00".equals(registro)) {
                    // A 00 header is only accepted as the first line of the file; a 00 found
                    // anywhere else aborts the import.
                    if (nroLinha != 1) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00479", new Exception("Arquivo fora do Layout definido "));
                    }
                    header = new Header(tscanner);

                    //busca a empresa pelo CPF/CNPJ do header
                    Collection<DynamicVO> empresaList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", "this.CGC = ? ", new Object[]{header.cpfCnpf}));
                    // When several companies share the header's CGC, the lookup is narrowed to
                    // those with AD_EMPDIFACT = 'S'. That narrowed result must hold exactly one
                    // company; a single plain match is accepted without the flag.
                    if (empresaList.size() > 1) {
                        empresaList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", "this.CGC = ? AND AD_EMPDIFACT = ?", new Object[]{header.cpfCnpf, "S"}));
                        if (empresaList.size() > 1) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00482", new Exception("Ambiguidade, Foram encontradas " + empresaList.size() + " empresas com o CNPJ: " + header.cpfCnpf + " e com AD_EMPDIFACT=S"));
                        }
                        if (empresaList.isEmpty()) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00481", new Exception("Não foi encontrada nenhuma empresa com o CNPJ: " + header.cpfCnpf + " e com AD_EMPDIFACT=S"));
                        }
                    } else if (empresaList.isEmpty()) {
                        throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00480", new Exception("Não foi encontrada nenhuma empresa com o CNPJ: " + header.cpfCnpf));
                    }
                    // At this point the list holds exactly one company, because every other size
                    // has thrown.
                    empresaVO = empresaList.iterator().next();

                }
                // A client is keyed by its numeric code, so "007" and "7" land on the same entry.
                if ("01".equals(registro)) {
                    Cliente cliente = new Cliente(tscanner);
                    mapClientes.put(cliente.codCliente, cliente);
                    countRecords[0]++;
                }
                if ("02".equals(registro)) {
                    // The client code is parsed as a number so it matches the keys of mapClientes.
                    // A phone is attached only when its client has already been read, so 02 lines
                    // must come after their 01 line. Phones for unknown clients are dropped, but
                    // they are still counted for the trailer check.
                    String stringCodCliente = tscanner.next();
                    BigDecimal codCliente = stringToBigDecimal(stringCodCliente);

                    Telefone telefone = new Telefone(tscanner);
                    if (mapClientes.containsKey(codCliente)) {
                        Cliente cliente = mapClientes.get(codCliente);
                        cliente.telefones.add(telefone);
                    }
                    countRecords[1]++;
                }
                // Same rule as 02: a contact is attached only to a client read earlier, and it is
                // counted either way.
                if ("03".equals(registro)) {
                    String stringCodCliente = tscanner.next();
                    BigDecimal codCliente = stringToBigDecimal(stringCodCliente);

                    Contato contato = new Contato(tscanner);
                    if (mapClientes.containsKey(codCliente)) {
                        Cliente cliente = mapClientes.get(codCliente);
                        cliente.contatos.add(contato);
                    }
                    countRecords[2]++;
                }
                if ("04".equals(registro)) {
                    Operacao operacao = new Operacao(tscanner);
                    mapOperacoes.put(operacao.numOperacao, operacao);
                    countRecords[3]++;
                }
                // Unlike phones and contacts, a 05 document whose operation has not been read yet
                // aborts the import, so every 04 must precede its 05 lines.
                if ("05".equals(registro)) {
                    Documento documento = new Documento(tscanner);
                    Operacao operacao = mapOperacoes.get(documento.numOperacao);
                    if (operacao == null) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "COM_E00483", new IllegalStateException("Erro ao processar registro 05. Operação não existente no arquivo importado: " + documento.numOperacao));
                    }
                    operacao.documentos.add(documento);
                    countRecords[4]++;
                }
                // Sacado records are keyed by the CPF/CNPJ padded by ajustaCpfCnpj, the same form
                // that 07, 08 and Documento use, so lookups match regardless of leading zeros in
                // the file.
                if ("06".equals(registro)) {
                    Sacado sacado = new Sacado(tscanner);
                    mapSacados.put(sacado.cpfCnpj, sacado);
                    countRecords[5]++;
                }
                if ("07".equals(registro)) {
                    String cpfCnpj = ajustaCpfCnpj(tscanner.next());
                    Telefone telefone = new Telefone(tscanner);
                    if (mapSacados.containsKey(cpfCnpj)) {
                        Sacado sacado = mapSacados.get(cpfCnpj);
                        sacado.telefones.add(telefone);
                    }
                    countRecords[6]++;
                }
                if ("08".equals(registro)) {
                    String cpfCnpj = ajustaCpfCnpj(tscanner.next());
                    Contato contato = new Contato(tscanner);
                    if (mapSacados.containsKey(cpfCnpj)) {
                        Sacado sacado = mapSacados.get(cpfCnpj);
                        sacado.contatos.add(contato);
                    }
                    countRecords[7]++;
                }
                // A 99 line only stores the trailer; if the file has several, the last one is the
                // one checked.
                if ("99".equals(registro)) {
                    trailler = new Trailler(tscanner);
                }
                linha = bufReader.readLine();
                // A line with only whitespace ends the loop, so nothing after the first blank line
                // is read or validated.
                if (linha != null && linha.trim().length() == 0) {
                    linha = null;
                }
                nroLinha++;
            }
            // Runs after the whole file is read, so a count mismatch aborts before gravarOperacoes
            // writes anything.
            verificaContagem(trailler);
        } finally {
            // The parse session is closed before gravarOperacoes opens its own session for
            // writing.
            JapeSession.close(hnd);
        }
        gravarOperacoes();
        // The summary reports the counters accumulated during gravarOperacoes, including entities
        // created indirectly such as addresses, cities and states.
        StringBuffer resumoImp = new StringBuffer();
        resumoImp.append("Foram Importados:\n");
        resumoImp.append("- " + countDocs + " Documentos para o Financeiro\n");
        resumoImp.append("- " + countNotas + " Notas, delas " + countNotasConf + " estão confirmadas\n");
        resumoImp.append("- " + countParc + " Parceiros\n");
        resumoImp.append("- " + countCtt + " Contatos\n");
        resumoImp.append("- " + countEnd + " Endereços\n");
        resumoImp.append("- " + countBai + " Bairros\n");
        resumoImp.append("- " + countCid + " Cidades\n");
        resumoImp.append("- " + countEst + " Estados(Unidades Federativas)\n");
        if (errosCofirma) {
            resumoImp.append("Obs: Ocorreram erros na confirmação de notas importadas, maiores detalhes no Log.");
        }
        // The summary goes into the response body as a CDATA element named mensagem, so the line
        // breaks in it reach the caller unchanged.
        ctx.getBodyElement().addContent(XMLUtils.buildCDATAElement("mensagem", resumoImp.toString()));
    }

    /**
     * Método que valida se os campos necessários existem no dicionário de dados
     */
    private void validaDicionarioDados() throws Exception {
        // Checks that the five custom fields the import writes or filters on exist in TDDCAM with
        // their required table and TIPCAMPO. Each row returned sets one flag.
        NativeSql queDicDados = new NativeSql(jdbc);
        Boolean temCab = false;
        Boolean temFin1 = false;
        Boolean temFin2 = false;
        Boolean temParc = false;
        Boolean temEmp = false;
        queDicDados.appendSql(" SELECT NOMECAMPO, ");
        queDicDados.appendSql("   NOMETAB, ");
        queDicDados.appendSql("   TIPCAMPO ");
        queDicDados.appendSql(" FROM TDDCAM");
        queDicDados.appendSql(" WHERE (NOMECAMPO = 'AD_NROOPDIFACT' ");
        queDicDados.appendSql("    AND NOMETAB = 'TGFCAB'  ");
        queDicDados.appendSql("    AND TIPCAMPO = 'I') ");
        queDicDados.appendSql("  OR (NOMECAMPO = 'AD_CODDIFACT' ");
        queDicDados.appendSql("    AND NOMETAB = 'TGFPAR'  ");
        queDicDados.appendSql("    AND TIPCAMPO = 'I') ");
        queDicDados.appendSql("  OR(NOMECAMPO = 'AD_NROOPDIFACT' ");
        queDicDados.appendSql("    AND NOMETAB = 'TGFFIN'  ");
        queDicDados.appendSql("    AND TIPCAMPO = 'I') ");
        queDicDados.appendSql("  OR (NOMECAMPO = 'AD_NRODOCDIFACT' ");
        queDicDados.appendSql("    AND NOMETAB = 'TGFFIN' ");
        queDicDados.appendSql("    AND TIPCAMPO = 'S') ");
        queDicDados.appendSql("  OR (NOMECAMPO = 'AD_EMPDIFACT' ");
        queDicDados.appendSql("    AND NOMETAB = 'TSIEMP' ");
        queDicDados.appendSql("    AND TIPCAMPO = 'S') ");
        ResultSet rset = queDicDados.executeQuery();
        // The type is already filtered in the SQL, so a field that exists with a different
        // TIPCAMPO returns no row and is reported as missing.
        while (rset.next()) {
            if ("AD_NROOPDIFACT".equals(rset.getString("NOMECAMPO")) && "TGFCAB".equals(rset.getString("NOMETAB"))) {
                temCab = true;
            }
            if ("AD_NROOPDIFACT".equals(rset.getString("NOMECAMPO")) && "TGFFIN".equals(rset.getString("NOMETAB"))) {
                temFin1 = true;
            }
            if ("AD_NRODOCDIFACT".equals(rset.getString("NOMECAMPO")) && "TGFFIN".equals(rset.getString("NOMETAB"))) {
                temFin2 = true;
            }
            if ("AD_CODDIFACT".equals(rset.getString("NOMECAMPO")) && "TGFPAR".equals(rset.getString("NOMETAB"))) {
                temParc = true;
            }
            if ("AD_EMPDIFACT".equals(rset.getString("NOMECAMPO")) && "TSIEMP".equals(rset.getString("NOMETAB"))) {
                temEmp = true;
            }
        }
        // The error lists only the missing fields. If only TSIEMP.AD_EMPDIFACT is absent, the
        // message is the header sentence followed by that single line.
        if (!temCab || !temFin1 || !temFin2 || !temParc || !temEmp) {
            StringBuffer erroDic = new StringBuffer();
            erroDic.append("Para que seja possivel realizar a importação DIFACT crie os seguinte campos adicionais:");
            if (!temCab) {
                erroDic.append("\nTGFCAB.AD_NROOPDIFACT como Número Inteiro");
            }
            if (!temFin1) {
                erroDic.append("\nTGFFIN.AD_NROOPDIFACT como Número Inteiro");
            }
            if (!temFin2) {
                erroDic.append("\nTGFFIN.AD_NRODOCDIFACT como String");
            }
            if (!temParc) {
                erroDic.append("\nTGFPAR.AD_CODDIFACT como Número Inteiro");
            }
            if (!temEmp) {
                erroDic.append("\nTSIEMP.AD_EMPDIFACT como String");
            }
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00484", new Exception(erroDic.toString()));
        }
    }

    /**
     * Counts how many of the given notes have STATUSNOTA 'L' and stores the result in
     * countNotasConf. The number list is spliced into the SQL as an IN list, so the caller only
     * calls it with a non-empty list.
     */
    private void totNotasConfirmadas(List<BigDecimal> nuNotas) throws Exception {
        NativeSql queDicDados = new NativeSql(jdbc);
        StringBuffer nuNotasBuffer = new StringBuffer();
        nuNotasBuffer.append("(");
        int count = 0;
        // A separator is appended after every number except the last, so [10, 11] becomes "(10 ,
        // 11)".
        for (BigDecimal nuNota : nuNotas) {
            nuNotasBuffer.append(nuNota);
            if (count != nuNotas.size() - 1) {
                nuNotasBuffer.append(" , ");
            }
            count++;
        }
        nuNotasBuffer.append(")");
        queDicDados.appendSql(" SELECT  ");
        queDicDados.appendSql("   COUNT(1) COUNTCONF ");
        queDicDados.appendSql(" FROM TGFCAB");
        queDicDados.appendSql(" WHERE NUNOTA IN " + nuNotasBuffer.toString());
        queDicDados.appendSql("    AND STATUSNOTA = 'L'");
        ResultSet rset = queDicDados.executeQuery();
        // COUNT always yields one row; its value replaces countNotasConf rather than adding to it.
        if (rset.next()) {
            countNotasConf = rset.getBigDecimal("COUNTCONF");
        }
    }

    /**
     * Rejects a TOP whose EMITENOTA is 'S', using the first match for the code. If no TOP exists
     * with that code, the check passes without error.
     */
    public static void validarTopEmiteNota(BigDecimal codTop) throws Exception {
        Collection<DynamicVO> topList = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTop}));
        if (!topList.isEmpty()) {
            DynamicVO topVO = topList.iterator().next();
            if ("S".equals(topVO.asString("EMITENOTA"))) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00485", new IllegalArgumentException(String.format("A top para geração de despesas '%s' não pode estar configurada para imprimir automáticamente.", codTop)));
            }
        }
    }

    /**
     * Returns the CODPARC of the partner for a document's Sacado, creating the partner when no
     * partner has that CGC_CPF. An existing partner only gains missing phones and contacts. Data
     * from the 06, 07 and 08 records is used only when a Sacado with that CPF/CNPJ was in the
     * file; otherwise a new partner gets just the name, document, defaults and the client's city.
     */
    public BigDecimal resolveSacado(String cpfCnpj, String nome, BigDecimal numOperacao) throws Exception {
        Sacado sacado = mapSacados.get(cpfCnpj);
        DynamicVO parcVO = null;
        String tipPessoa = "J";
        // Partners are matched only by CGC_CPF, and the first match is used when several exist.
        Collection<PersistentLocalEntity> parcList = dwfFacade.findByDynamicFinder(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[]{cpfCnpj.toString()}));
        if (parcList.isEmpty()) {
            parcVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Parceiro");
            parcVO.setProperty("NOMEPARC", limitaTamanho(nome, 40));
            parcVO.setProperty("CLASSIFICMS", "C");
            // The CPF/CNPJ was padded by ajustaCpfCnpj, so any value of 11 characters or fewer
            // becomes a person (F) and anything longer stays a company (J).
            if (cpfCnpj.length() == 11) {
                tipPessoa = "F";
            }
            parcVO.setProperty("CGC_CPF", cpfCnpj);
            parcVO.setProperty("CLIENTE", "S");
            parcVO.setProperty("TIPPESSOA", tipPessoa);
            parcVO.setProperty("IDENTINSCESTAD", "ISENTO");

            // The city of the client behind this operation is used as a fallback. When the file
            // also has a Sacado record, the block below overwrites CODCID with the Sacado's own
            // city.
            if (mapOperacoes.containsKey(numOperacao)) {
                BigDecimal codCliente = mapOperacoes.get(numOperacao).codCliente;
                if (mapClientes.containsKey(codCliente)) {
                    Cliente cliente = mapClientes.get(codCliente);
                    parcVO.setProperty("CODCID", resolveCidadeEstado(cliente.cidade, cliente.uf));
                }
            }

            if (mapSacados.containsKey(cpfCnpj)) {
                parcVO.setProperty("CEP", sacado.cep);
                parcVO.setProperty("CODEND", resolveEndereco(sacado.logradouro));
                parcVO.setProperty("CODBAI", resolveBairro(sacado.bairro));
                parcVO.setProperty("CODCID", resolveCidadeEstado(sacado.cidade, sacado.uf));
                parcVO.setProperty("NUMEND", limitaTamanho(sacado.complemento, 6));
                insereTelefone(parcVO, sacado.telefones);
            }
            // A creation failure is rethrown with the truncated name and the CPF/CNPJ appended, so
            // the log shows which Sacado could not be created.
            try {
                dwfFacade.createEntity("Parceiro", (EntityVO) parcVO);
                countParc++;
            } catch (Exception e) {
                e.printStackTrace();
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00486", new MGEModelException(e.getMessage() + ", " + limitaTamanho(nome, 40) + " CPF/CNPJ " + cpfCnpj));
            }
        } else {
            // An existing partner keeps its data; only its empty TELEFONE and FAX fields can be
            // filled before the VO is written back.
            PersistentLocalEntity entity = parcList.iterator().next();
            parcVO = (DynamicVO) entity.getValueObject();
            if (mapSacados.containsKey(cpfCnpj)) {
                insereTelefone(parcVO, sacado.telefones);
            }
            entity.setValueObject((EntityVO) parcVO);
        }

        // Contacts are merged for new and existing partners alike; insereContato matches them by
        // name, so importing again does not duplicate them.
        if (mapSacados.containsKey(cpfCnpj)) {
            insereContato(parcVO, sacado.contatos);
        }
        return (BigDecimal) parcVO.getProperty("CODPARC");
    }

    /**
     * Returns the CODPARC of the partner for a client code from the file. It is called twice per
     * operation, from buildXmlNota and gerarFinanceiroDesp. The first call stamps AD_CODDIFACT, so
     * the second one finds the partner by that code. A code with no 01 record aborts the note.
     */
    public BigDecimal resolveCliente(BigDecimal codClient) throws Exception {
        Cliente cliente = mapClientes.get(codClient);
        if (cliente == null) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00487", new MGEModelException("Cliente de codDifact (" + codClient + ") não encontrado no arquivo de Importação."));
        }
        DynamicVO parcVO = null;
        String tipPessoa = "J";

        // The lookup tries the stored DIFACT code first and falls back to CGC_CPF, so a partner
        // that already existed before the first import is still reused.
        Collection<PersistentLocalEntity> parcList = dwfFacade.findByDynamicFinder(new FinderWrapper("Parceiro", "this.AD_CODDIFACT = ?", new Object[]{cliente.codCliente}));
        if (parcList.isEmpty()) {
            parcList = dwfFacade.findByDynamicFinder(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[]{cliente.cpfCnpj}));
        }

        // A new partner gets full address data. Endereco, Bairro and Cidade are resolved or
        // created on the way, and each of them can raise its own counter.
        if (parcList.isEmpty()) {
            parcVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Parceiro");
            parcVO.setProperty("AD_CODDIFACT", cliente.codCliente);
            parcVO.setProperty("CGC_CPF", cliente.cpfCnpj);
            if (cliente.cpfCnpj.length() == 11) {
                tipPessoa = "F";
            }
            parcVO.setProperty("TIPPESSOA", tipPessoa);
            parcVO.setProperty("NOMEPARC", limitaTamanho(cliente.nomeEmpresa, 40));
            parcVO.setProperty("IDENTINSCESTAD", "ISENTO");
            parcVO.setProperty("CEP", cliente.cep);
            parcVO.setProperty("CODEND", resolveEndereco(cliente.logradouro));
            parcVO.setProperty("CODBAI", resolveBairro(cliente.bairro));
            parcVO.setProperty("CODCID", resolveCidadeEstado(cliente.cidade, cliente.uf));
            parcVO.setProperty("CLIENTE", "S");
            parcVO.setProperty("FORNECEDOR", "S");
            parcVO.setProperty("CLASSIFICMS", "C");
            parcVO.setProperty("NUMEND", limitaTamanho(cliente.complemento, 6));
            insereTelefone(parcVO, cliente.telefones);
            try {
                dwfFacade.createEntity("Parceiro", (EntityVO) parcVO);
                countParc++;
            } catch (Exception e) {
                e.printStackTrace();
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00488", new MGEModelException(e.getMessage() + ", " + limitaTamanho(cliente.nomeEmpresa, 40) + " CPF/CNPJ " + cliente.cpfCnpj));
            }
        } else {
            // An existing partner is tagged with the client's DIFACT code and gains only missing
            // phones; its name and address are left as they are.
            PersistentLocalEntity entity = parcList.iterator().next();
            parcVO = (DynamicVO) entity.getValueObject();
            parcVO.setProperty("AD_CODDIFACT", cliente.codCliente);
            insereTelefone(parcVO, cliente.telefones);
            entity.setValueObject((EntityVO) parcVO);
        }
        insereContato(parcVO, cliente.contatos);
        return (BigDecimal) parcVO.getProperty("CODPARC");
    }

    /**
     * Copies at most one landline and one mobile number onto the partner. FON or COM fills
     * TELEFONE, CEL or FAX fills FAX, and each is written only while still empty, so the first
     * matching phone wins. For example, phones FON 3322-1100 and then COM 4000-0000 leave TELEFONE
     * as "03322 1100"; the result is cut to 13 characters.
     */
    public void insereTelefone(DynamicVO parcVO, ArrayList<Telefone> telefones) throws Exception {
        for (Telefone telefone : telefones) {
            if (("FON".equalsIgnoreCase(telefone.tipo) || "COM".equalsIgnoreCase(telefone.tipo)) && StringUtils.getNullAsEmpty(parcVO.asString("TELEFONE")).trim().isEmpty()) {
                parcVO.setProperty("TELEFONE", limitaTamanho(ajustaTelefone(telefone.numTelefone), 13));
            }
            if (("CEL".equalsIgnoreCase(telefone.tipo) || "FAX".equalsIgnoreCase(telefone.tipo)) && StringUtils.getNullAsEmpty(parcVO.asString("FAX")).trim().isEmpty()) {
                parcVO.setProperty("FAX", limitaTamanho(ajustaTelefone(telefone.numTelefone), 13));
            }
        }
    }

    /**
     * Creates or completes the partner's contacts. Matching is by CODPARC and a case-insensitive
     * name, so "ANA" and "Ana" count as the same contact. The name, position and phone were
     * already cut to 40, 20 and 13 characters when the line was parsed.
     */
    public void insereContato(DynamicVO parcVO, ArrayList<Contato> contatos) throws Exception {
        BigDecimal codParc = (BigDecimal) parcVO.getProperty("CODPARC");

        for (Contato contato : contatos) {
            // Contacts without a name are skipped entirely.
            if (!StringUtils.getNullAsEmpty(contato.nome).isEmpty()) {
                DynamicVO contatoVO = null;
                Collection<PersistentLocalEntity> contatoList = dwfFacade.findByDynamicFinder(new FinderWrapper("Contato", "this.CODPARC = ? AND ignoreCase(this.NOMECONTATO) = ignoreCase(?)", new Object[]{codParc, contato.nome}));
                if (contatoList.isEmpty()) {
                    contatoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Contato");
                    contatoVO.setProperty("CODPARC", codParc);
                    contatoVO.setProperty("NOMECONTATO", contato.nome);
                    contatoVO.setProperty("CARGO", contato.atividade);
                    contatoVO.setProperty("TELEFONE", contato.nrosTelefone);
                    dwfFacade.createEntity("Contato", (EntityVO) contatoVO);
                    countCtt++;
                } else {
                    PersistentLocalEntity entity = contatoList.iterator().next();
                    contatoVO = (DynamicVO) entity.getValueObject();
                    // An existing contact only has its empty TELEFONE or CARGO filled; values that
                    // are already set are never replaced.
                    if (StringUtils.getNullAsEmpty(contatoVO.asString("TELEFONE")).isEmpty()) {
                        contatoVO.setProperty("TELEFONE", contato.nrosTelefone);
                    }
                    if (StringUtils.getNullAsEmpty(contatoVO.asString("CARGO")).isEmpty()) {
                        contatoVO.setProperty("CARGO", contato.atividade);
                    }
                    entity.setValueObject((EntityVO) contatoVO);
                }
            }
        }
    }

    /**
     * Splits a street line at its first separator into a type of up to 3 characters and a name of
     * up to 40, finds an Endereco with both values, and creates one if none exists. It returns
     * CODEND.
     */
    public BigDecimal resolveEndereco(String logradouro) throws Exception {
        int index = -1;
        String tipEnd = null;
        String nomeEnd = null;

        DynamicVO endVO = null;
        // Inside a character class the pipes are literal, so this matches a dot, a pipe, a colon
        // or a space.
        Pattern p = Pattern.compile("[.|:| ]");
        Matcher logradouroMacher = p.matcher(logradouro.trim());

        // For "R. das Flores" the first match is the dot at index 1, giving type "R" and name "das
        // Flores". For "Rua XV" the space at index 3 gives "Rua" and "XV". A line with no
        // separator keeps the whole text as the name and a null type.
        if (logradouroMacher.find()) {
            index = logradouroMacher.start();
            tipEnd = limitaTamanho(logradouro.substring(0, index), 3).trim();
            nomeEnd = limitaTamanho(logradouro.substring(index + 1), 40).trim();
        } else {
            nomeEnd = limitaTamanho(logradouro.trim(), 40);
        }

        Collection<DynamicVO> endList = null;
        // With no type, the lookup uses the name only, so it can reuse a street stored with any
        // TIPO.
        if (tipEnd != null) {
            endList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Endereco", "this.NOMEEND = ? AND this.TIPO = ?", new Object[]{nomeEnd, tipEnd}));
        } else {
            endList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Endereco", "this.NOMEEND = ?", new Object[]{nomeEnd}));
        }

        // A newly created street is stored with the same name and type that were searched for,
        // null type included, so the next import finds it again.
        if (endList.isEmpty()) {
            endVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Endereco");
            endVO.setProperty("NOMEEND", nomeEnd);
            endVO.setProperty("TIPO", tipEnd);
            dwfFacade.createEntity("Endereco", (EntityVO) endVO);
            countEnd++;
        } else {
            endVO = endList.iterator().next();
        }
        return (BigDecimal) endVO.getProperty("CODEND");
    }

    /**
     * Finds a Bairro by its exact name, creating it when absent, and returns CODBAI. The name
     * comes from the file untruncated.
     */
    public BigDecimal resolveBairro(String nomeBairro) throws Exception {
        DynamicVO bairroVO = null;
        Collection<DynamicVO> bairroList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Bairro", "this.NOMEBAI = ? ", new Object[]{nomeBairro}));
        if (bairroList.isEmpty()) {
            bairroVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Bairro");
            bairroVO.setProperty("NOMEBAI", nomeBairro);
            dwfFacade.createEntity("Bairro", (EntityVO) bairroVO);
            countBai++;
        } else {
            bairroVO = bairroList.iterator().next();
        }
        return (BigDecimal) bairroVO.getProperty("CODBAI");
    }

    /**
     * Resolves the state first because cities are matched by name together with CODUF; a city with
     * the same name in another state is therefore a separate record.
     */
    public BigDecimal resolveCidadeEstado(String nomeCidade, String uF) throws Exception {
        DynamicVO cidadeVO = null;
        BigDecimal codUf = resolveEstado(uF);
        Collection<DynamicVO> cidadeList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Cidade", "this.NOMECID = ? AND this.UF= ?", new Object[]{nomeCidade, codUf}));
        if (cidadeList.isEmpty()) {
            cidadeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Cidade");
            cidadeVO.setProperty("NOMECID", nomeCidade);
            cidadeVO.setProperty("UF", codUf);
            dwfFacade.createEntity("Cidade", (EntityVO) cidadeVO);
            countCid++;
        } else {
            cidadeVO = (DynamicVO) cidadeList.iterator().next();
        }
        return (BigDecimal) cidadeVO.getProperty("CODCID");
    }

    /**
     * Finds the UnidadeFederativa by its code, creating it with the code also as its description.
     * It returns CODUF.
     */
    public BigDecimal resolveEstado(String uF) throws Exception {
        DynamicVO uFVO = null;
        Collection<DynamicVO> uFList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("UnidadeFederativa", "this.UF = ? ", new Object[]{uF}));
        if (uFList.isEmpty()) {
            // The two-character rule is enforced only when a state has to be created; an existing
            // state is accepted whatever its code.
            if (StringUtils.getNullAsEmpty(uF).length() != 2) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00489", new Exception("A sigla da Unidade Federativa deve possuir 2 caracteres. Verifique o arquivo importado."));
            }

            uFVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("UnidadeFederativa");
            uFVO.setProperty("UF", uF);
            uFVO.setProperty("DESCRICAO", uF);
            dwfFacade.createEntity("UnidadeFederativa", (EntityVO) uFVO);
            countEst++;
        } else {
            uFVO = uFList.iterator().next();
        }
        return (BigDecimal) uFVO.getProperty("CODUF");
    }

    /**
     * Writes every operation not yet imported inside one transaction block, then confirms the
     * generated notes outside it. A failing confirmation is logged and counted in errosCofirma
     * without stopping the other notes. After the confirmations, countNotasConf is computed.
     */
    public void gravarOperacoes() throws Exception {
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            final List<BigDecimal> notasGeradas = new ArrayList<BigDecimal>();
            // All the notes and financial entries for the file are created inside this single
            // execWithTX block, and any exception thrown in it propagates out of gravarOperacoes.
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    // Session property set before any note is included; it stays set for the rest
                    // of the block.
                    JapeSessionContext.putProperty("br.com.meldaria.com.CentralCompraVenda", true);
                    BigDecimal nuNota = null;
                    PersistentLocalEntity cabEntity = null;
                    DynamicVO cabVO = null;
                    DynamicVO cabVOold = null;
                    for (Operacao operacao : mapOperacoes.values()) {
                        // An operation whose number is already on a CabecalhoNota's AD_NROOPDIFACT
                        // is skipped entirely, so importing the same file twice creates neither a
                        // note nor financial entries again.
                        Collection<DynamicVO> cabecalhoList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota", "this.AD_NROOPDIFACT = ? ", new Object[]{operacao.numOperacao}));
                        //Verifica se a nota já foi gerada
                        if (cabecalhoList.isEmpty()) {
                            try {
                                nuNota = gerarNotaCompra(operacao);
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00490", new MGEModelException(e.getMessage() + " CODCLIENTEDIFACT " + operacao.stringCodCliente + " NROPERACAODIFACT " + operacao.stringNumOperacao));
                            }
                            notasGeradas.add(nuNota);
                            // The header is reloaded by its new NUNOTA, then VLRNOTA is set from
                            // Operacao.valorNota and VLRIRF from the file before the financial
                            // data is rebuilt.
                            cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
                            cabVO = (DynamicVO) cabEntity.getValueObject();
                            cabVOold = cabVO;
                            cabVO.setProperty("VLRNOTA", operacao.valorNota);
                            cabVO.setProperty("VLRIRF", operacao.valorIRRF);
                            cabEntity.setValueObject((EntityVO) cabVO);

                            CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
                            centralFinanceiro.inicializaNota(cabVO, cabVOold);

                            try {
                                // The property is set only for the refazerFinanceiro call, and
                                // finally removes it even when the rebuild throws.
                                JapeSessionContext.putProperty("calcular.outros.impostos", "false");
                                centralFinanceiro.refazerFinanceiro();
                            } finally {
                                JapeSessionContext.removeProperty("calcular.outros.impostos");
                            }

                            // For each note this adds one IOF entry, one expense entry for the
                            // client, and one receivable entry for each 05 document of the
                            // operation.
                            gerarFinanceiroIOF(operacao);
                            gerarFinanceiroDesp(operacao);
                            gerarFinanceiroDoc(operacao);
                        }
                    }
                }
            });
            hnd.setFindersMaxRows(-1);
            JapeSession.putProperty("br.com.meldaria.mgecomercial.confirma.nota.central", false);
            CACHelper cacHelper = new CACHelper();
            // Confirmation runs after the transaction block, one note at a time. A failure is
            // printed and flagged but not rethrown, so one bad note does not stop the rest.
            for (BigDecimal nuNota : notasGeradas) {
                try {
                    cacHelper.processarConfirmacao(nuNota);
                } catch (Exception e) {
                    errosCofirma = true;
                    System.out.println("Erro na Confirmação da nota:" + nuNota);
                    e.printStackTrace();
                }
            }
            // Skipped when nothing was generated, because totNotasConfirmadas would otherwise
            // build an empty IN list.
            if (!notasGeradas.isEmpty()) {
                totNotasConfirmadas(notasGeradas);
            }
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the note XML, includes it through CACHelper, and counts it; it returns the new
     * NUNOTA.
     */
    public BigDecimal gerarNotaCompra(Operacao operacao) throws Exception {
        Element pedidoElem = buildXmlNota(operacao);
        BigDecimal nuNota = incluirNota(ctx, pedidoElem);
        countNotas++;
        return nuNota;
    }

    /**
     * Creates the IOF payable: fixed partner codParcIOF, value valorIOF, due on the payment date
     * and negotiated on the operation date. NUMNOTA and AD_NROOPDIFACT both carry the operation
     * number.
     */
    public void gerarFinanceiroIOF(Operacao operacao) throws Exception {
        Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTopIOF}));
        DynamicVO topVO = topList.iterator().next();
        DynamicVO financeiroIOFVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        financeiroIOFVO.setProperty("CODPARC", codParcIOF);
        financeiroIOFVO.setProperty("CODNAT", codNatIOF);
        financeiroIOFVO.setProperty("CODCENCUS", codCenCusIFO);
        financeiroIOFVO.setProperty("CODPROJ", codProjIFO);
        financeiroIOFVO.setProperty("CODTIPOPER", codTopIOF);
        financeiroIOFVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
        financeiroIOFVO.setProperty("CODTIPTIT", codTipTitIOF);
        financeiroIOFVO.setProperty("VLRDESDOB", operacao.valorIOF);
        // The file dates are parsed as dd/MM/yyyy; text in any other shape throws a ParseException
        // from SimpleDateFormat.
        financeiroIOFVO.setProperty("DTVENC", new Timestamp(df.parse(operacao.dataPagamento).getTime()));
        financeiroIOFVO.setProperty("DTNEG", new Timestamp(df.parse(operacao.dataOperacao).getTime()));
        financeiroIOFVO.setProperty("RECDESP", new BigDecimal(-1));
        financeiroIOFVO.setProperty("CODEMP", empresaVO.asBigDecimal("CODEMP"));
        financeiroIOFVO.setProperty("NUMNOTA", operacao.numOperacao);
        financeiroIOFVO.setProperty("AD_NROOPDIFACT", operacao.numOperacao);
        financeiroIOFVO.setProperty("HISTORICO", "Despesa com IOF. Referente operação DIFACT #" + operacao.stringNumOperacao);
        dwfFacade.createEntity("Financeiro", (EntityVO) financeiroIOFVO);
    }

    /**
     * Creates the payable in favor of the client for valorLiquido. The partner is resolved through
     * resolveCliente and the parameters come from the Desp group.
     */
    public void gerarFinanceiroDesp(Operacao operacao) throws Exception {
        Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTopDesp}));
        // A TOP code from the parameters that no longer exists aborts here with an explicit error.
        if (topList.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00491", new Exception("A TOP definida nos parâmetros de importação DIFACT não foi encontrada."));
        }
        DynamicVO topVO = topList.iterator().next();
        DynamicVO financeiroDespVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        financeiroDespVO.setProperty("CODPARC", resolveCliente(operacao.codCliente));
        financeiroDespVO.setProperty("CODNAT", codNatDesp);
        financeiroDespVO.setProperty("CODCENCUS", codCenCusDesp);
        financeiroDespVO.setProperty("CODPROJ", codProjDesp);
        financeiroDespVO.setProperty("CODTIPOPER", codTopDesp);
        financeiroDespVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
        financeiroDespVO.setProperty("CODTIPTIT", codTipTitDesp);
        financeiroDespVO.setProperty("VLRDESDOB", operacao.valorLiquido);
        financeiroDespVO.setProperty("DTVENC", new Timestamp(df.parse(operacao.dataPagamento).getTime()));
        financeiroDespVO.setProperty("DTNEG", new Timestamp(df.parse(operacao.dataOperacao).getTime()));
        financeiroDespVO.setProperty("RECDESP", new BigDecimal(-1));
        financeiroDespVO.setProperty("CODEMP", empresaVO.asBigDecimal("CODEMP"));
        financeiroDespVO.setProperty("NUMNOTA", operacao.numOperacao);
        financeiroDespVO.setProperty("AD_NROOPDIFACT", operacao.numOperacao);
        financeiroDespVO.setProperty("HISTORICO", "Despesa em favor do cliente CODDIFACT #" + operacao.stringCodCliente);
        dwfFacade.createEntity("Financeiro", (EntityVO) financeiroDespVO);
    }

    /**
     * Creates one receivable for each 05 document of the operation, against the partner resolved
     * for that document's Sacado. Each entry adds one to countDocs.
     */
    public void gerarFinanceiroDoc(Operacao operacao) throws Exception {
        Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTopRec}));
        DynamicVO topVO = topList.iterator().next();
        for (Documento documento : operacao.documentos) {
            BigDecimal codTipTitDoc = BigDecimal.ZERO;
            // The title type comes from the document type: DP uses codDupliRec, CH uses
            // codChequeRec, and any other type stays zero.
            if ("DP".equals(documento.tipoDocumento)) {
                codTipTitDoc = codDupliRec;
            } else if ("CH".equals(documento.tipoDocumento)) {
                codTipTitDoc = codChequeRec;
            }
            DynamicVO financeiroDocVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            financeiroDocVO.setProperty("CODNAT", codNatRec);
            financeiroDocVO.setProperty("CODCENCUS", codCenCusRec);
            financeiroDocVO.setProperty("CODPROJ", codProjRec);
            financeiroDocVO.setProperty("CODTIPOPER", codTopRec);
            financeiroDocVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
            financeiroDocVO.setProperty("CODPARC", resolveSacado(documento.cpfCnpj, documento.nomeSacado, documento.numOperacao));
            // RECDESP is 1 here, while the IOF and expense entries use -1.
            financeiroDocVO.setProperty("RECDESP", new BigDecimal(1));
            financeiroDocVO.setProperty("PROVISAO", "N");
            financeiroDocVO.setProperty("CODTIPTIT", codTipTitDoc);
            financeiroDocVO.setProperty("VLRDESDOB", documento.valor);
            // NUMNOTA gets the numeric form of the document number, taken from its first 9
            // characters. AD_NRODOCDIFACT keeps the full text from the file.
            financeiroDocVO.setProperty("NUMNOTA", documento.numDocumento);
            financeiroDocVO.setProperty("AD_NROOPDIFACT", operacao.numOperacao);
            financeiroDocVO.setProperty("AD_NRODOCDIFACT", documento.stringNumDocumento);
            financeiroDocVO.setProperty("DTVENC", new Timestamp(df.parse(documento.dataVencimento).getTime()));
            financeiroDocVO.setProperty("DTNEG", new Timestamp(df.parse(documento.dataOperacao).getTime()));
            financeiroDocVO.setProperty("CODEMP", empresaVO.asBigDecimal("CODEMP"));
            financeiroDocVO.setProperty("HISTORICO", "Operação DIFACT #" + operacao.stringNumOperacao + " Documento #" + documento.stringNumDocumento);
            dwfFacade.createEntity("Financeiro", (EntityVO) financeiroDocVO);
            countDocs++;
        }
    }

    /**
     * Builds the <nota> element that incluirNota consumes: a header element followed by three
     * one-unit items. The partner comes from resolveCliente, which may create it while the XML is
     * being built.
     */
    private Element buildXmlNota(Operacao operacao) throws Exception {
        Collection<DynamicVO> topList = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[]{codTopNota}));
        DynamicVO topVO = topList.iterator().next();
        Element cabecalho = new Element("cabecalho");
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // NUNOTA is left empty here; the number is read back from the header VO after inclusion.
        cabecalho.addContent(new Element("NUNOTA").setText(null));
        XMLUtils.addContentElement(cabecalho, "AD_NROOPDIFACT", operacao.numOperacao);
        XMLUtils.addContentElement(cabecalho, "NUMNOTA", operacao.numOperacao);
        XMLUtils.addContentElement(cabecalho, "CODPARC", resolveCliente(operacao.codCliente));
        XMLUtils.addContentElement(cabecalho, "CODTIPOPER", codTopNota);
        XMLUtils.addContentElement(cabecalho, "TIPMOV", topVO.asString("TIPMOV"));
        XMLUtils.addContentElement(cabecalho, "DHTIPOPER", df.format(topVO.asTimestamp("DHALTER")));
        XMLUtils.addContentElement(cabecalho, "CODEMP", empresaVO.asBigDecimal("CODEMP").toString());
        XMLUtils.addContentElement(cabecalho, "CODEMPNEGOC", empresaVO.asBigDecimal("CODEMP").toString());
        // The file's date text is followed by a midnight time, while DTMOV and DTALTER are the
        // current moment formatted with the same pattern.
        XMLUtils.addContentElement(cabecalho, "DTNEG", operacao.dataOperacao + " 00:00:00");
        XMLUtils.addContentElement(cabecalho, "DTMOV", df.format(TimeUtils.getNow()));
        XMLUtils.addContentElement(cabecalho, "HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        XMLUtils.addContentElement(cabecalho, "DTENTSAI", operacao.dataPagamento + " 00:00:00");
        XMLUtils.addContentElement(cabecalho, "DTALTER", df.format(TimeUtils.getNow()));
        XMLUtils.addContentElement(cabecalho, "CODCENCUS", codCenCusDesp.toString());
        XMLUtils.addContentElement(cabecalho, "CODTIPVENDA", codTipVendaDesp.toString());
        XMLUtils.addContentElement(cabecalho, "CODNAT", codNatDesp.toString());
        XMLUtils.addContentElement(cabecalho, "CODPROJ", codProjDesp.toString());
        // IRF is flagged as withheld, with the file's IRRF value; VLRIRF is set again on the
        // header after inclusion.
        XMLUtils.addContentElement(cabecalho, "IRFRETIDO", "S");
        XMLUtils.addContentElement(cabecalho, "VLRIRF", operacao.valorIRRF);

        Element itens = new Element("itens");

        // The three items are expenses, purchase and AdValorem, each priced at its full value with
        // quantity 1, so VLRTOT equals VLRUNIT.
        Element itemValorDespesa = new Element("item");
        itemValorDespesa.addContent(new Element("NUNOTA").setText(null));
        XMLUtils.addContentElement(itemValorDespesa, "CODPROD", codServDespFomentos);
        XMLUtils.addContentElement(itemValorDespesa, "CODEMP", empresaVO.asBigDecimal("CODEMP").toString());
        XMLUtils.addContentElement(itemValorDespesa, "QTDNEG", new BigDecimal(1));
        XMLUtils.addContentElement(itemValorDespesa, "VLRUNIT", operacao.valorDespesas);
        XMLUtils.addContentElement(itemValorDespesa, "VLRTOT", operacao.valorDespesas);
        itens.addContent(itemValorDespesa);

        Element itemCompra = new Element("item");
        itemCompra.addContent(new Element("NUNOTA").setText(null));
        XMLUtils.addContentElement(itemCompra, "CODPROD", codServDespCompra);
        XMLUtils.addContentElement(itemCompra, "CODEMP", empresaVO.asBigDecimal("CODEMP").toString());
        XMLUtils.addContentElement(itemCompra, "QTDNEG", new BigDecimal(1));
        XMLUtils.addContentElement(itemCompra, "VLRUNIT", operacao.valorCompra);
        XMLUtils.addContentElement(itemCompra, "VLRTOT", operacao.valorCompra);
        itens.addContent(itemCompra);

        Element itemAdValorem = new Element("item");
        itemAdValorem.addContent(new Element("NUNOTA").setText(null));
        XMLUtils.addContentElement(itemAdValorem, "CODPROD", codServAdValorem);
        XMLUtils.addContentElement(itemAdValorem, "CODEMP", empresaVO.asBigDecimal("CODEMP").toString());
        XMLUtils.addContentElement(itemAdValorem, "QTDNEG", new BigDecimal(1));
        XMLUtils.addContentElement(itemAdValorem, "VLRUNIT", operacao.valorAdValorem);
        XMLUtils.addContentElement(itemAdValorem, "VLRTOT", operacao.valorAdValorem);
        itens.addContent(itemAdValorem);

        Element nota = new Element("nota");
        nota.addContent(cabecalho);
        nota.addContent(itens);

        return nota;
    }

    /**
     * Includes the header first and takes NUNOTA from the resulting new VO. The items are then
     * included under that number, so the order of the two calls cannot be swapped.
     */
    private BigDecimal incluirNota(ServiceContext ctx, Element pedidoElem) throws Exception {
        BigDecimal nuNota = null;
        Element cabecalhoElem = pedidoElem.getChild("cabecalho");
        if (cabecalhoElem == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00492", new Exception("Elemento cabecalho da nota de Venda não informado."));
        }
        CACHelper cacHelper = new CACHelper();
        BarramentoRegra bRegrasCab = cacHelper.incluirAlterarCabecalho(ctx, cabecalhoElem);
        DynamicVO newCabVO = bRegrasCab.getState().getNewVO();
        if (newCabVO == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00493", new Exception("Erro interno: Não foi possível incluir a Nota."));
        }
        nuNota = newCabVO.asBigDecimal("NUNOTA");
        Element itensElem = pedidoElem.getChild("itens");
        if (itensElem == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00494", new Exception("Erro interno: Elemento itens do pedido não informado."));
        }
        cacHelper.incluirAlterarItem(nuNota, ctx, itensElem, true);
        return nuNota;
    }

    /**
     * Parses a numeric field and reports failures with the current record code and line number. It
     * is meant to be called during parsing, while registro and nroLinha still describe the line
     * being read.
     */
    private BigDecimal stringToBigDecimal(String s) throws Exception {
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00495", new Exception(String.format("Erro na conversão de (%s) para número.\nRegistro %s. Linha: %d", s, registro, nroLinha)));
        }
    }

    /**
     * Left-pads a CPF or CNPJ with zeros to 11 characters when it has 11 or fewer, and to 14
     * otherwise. For example, "123456789" becomes "00123456789", "1234567890123" becomes
     * "01234567890123", and values longer than 14 are returned unchanged.
     */
    private String ajustaCpfCnpj(String s) {
        int fim = 14;
        if (s.length() <= 11) {
            fim = 11;
        }
        String nS = s;
        for (int i = s.length(); i < fim; i++) {
            nS = "0" + nS;
        }
        return nS;
    }

    /**
     * Returns at most the first tamanho characters; a shorter string is returned whole. For
     * example, "Avenida" with 3 gives "Ave".
     */
    private String limitaTamanho(String s, int tamanho) {
        if (s.length() < tamanho) {
            tamanho = s.length();
        }
        return s.substring(0, tamanho);
    }

    /**
     * Replaces hyphens with spaces and prefixes a zero when the input has 11 characters or fewer,
     * measured before the replacement. For example, "3322-1100" becomes "03322 1100", while a
     * 12-character number keeps its length.
     */
    public static String ajustaTelefone(String telOld) {
        if (telOld.length() <= 11) {
            return 0 + telOld.replace('-', ' ');
        }
        return telOld.replace('-', ' ');
    }

    /**
     * Compares each counter with the trailer value in the same position and fails on the first
     * difference. BigDecimal.equals also compares scale, so a trailer count written as "3.0" does
     * not match three lines.
     */
    private void verificaContagem(Trailler trailler) {
        for (int i = 0; i < countRecords.length; i++) {
            BigDecimal temp = new BigDecimal(countRecords[i]);
            if (!temp.equals(trailler.numReg[i])) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00496", new IllegalArgumentException("Registro 0" + (i + 1) + " possui (" + countRecords[i] + ") linhas, mas no Trailler consta (" + trailler.numReg[i].toString() + ") linhas."));
            }
        }
    }

    /**
     * Expected pipe count for each record code, equal to the number of tokens its handler reads,
     * the code included. For example, a 02 line such as 02|123|5555|FON| has four pipes and
     * passes. A line with more or fewer pipes fails in processarArquivo.
     */
    private class Registro {

        private int numItensReal;
        private int numItensLay = 0;
        private String codRegistro;

        public Registro(String stringRegistro, String linha) {
            this.codRegistro = stringRegistro;
            // Pipes are counted on the raw line, so a pipe inside a field value also counts and
            // changes the total.
            this.numItensReal = StringUtils.countChars(linha, '|');
            if ("00".equals(codRegistro)) {
                numItensLay = 6;
            } else if ("01".equals(codRegistro)) {
                numItensLay = 11;
            } else if ("02".equals(codRegistro)) {
                numItensLay = 4;
            } else if ("03".equals(codRegistro)) {
                numItensLay = 5;
            } else if ("04".equals(codRegistro)) {
                numItensLay = 11;
            } else if ("05".equals(codRegistro)) {
                numItensLay = 9;
            } else if ("06".equals(codRegistro)) {
                numItensLay = 9;
            } else if ("07".equals(codRegistro)) {
                numItensLay = 4;
            } else if ("08".equals(codRegistro)) {
                numItensLay = 5;
            } else if ("99".equals(codRegistro)) {
                numItensLay = 9;
            } else if (numItensLay == 0) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00497", new IllegalArgumentException(String.format("Erro de Layout Linha %s .Registro %s não pertence ao Layout.", nroLinha, registro)));
            }
        }
    }

    /**
     * Fields of the 00 line, read in file order. processarArquivo uses only the padded CPF/CNPJ,
     * to find the company.
     */
    private class Header {

        private String versaoLayout;
        private String tipoArquivo;
        private String cpfCnpf;
        private String nomeEmpresa;
        private String dataArquivo;

        //Versão do layout, Tipo arquivo, CPF/CNPJ, Nome da Empresa, Data do Arquivo
        public Header(TrimmedScanner scanner) throws Exception {
            try {
                versaoLayout = scanner.next();
                tipoArquivo = scanner.next();
                cpfCnpf = ajustaCpfCnpj(scanner.next());
                nomeEmpresa = scanner.next();
                dataArquivo = scanner.next();
            } catch (NoSuchElementException e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00498", new Exception("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));
            }
        }
    }

    /**
     * Fields of a 01 line in file order, plus the phones and contacts that later 02 and 03 lines
     * attach.
     */
    private class Cliente {

        //stringCodCliente CPF/CNPJ Nome da Empresa Tipo Logradouro Complemento Bairro Cidade UF CEP
        private String stringCodCliente;
        private String cpfCnpj;
        private String nomeEmpresa;
        private String tipo;
        private String logradouro;
        private String complemento;
        private String bairro;
        private String cidade;
        private String uf;
        private String cep;

        private ArrayList<Telefone> telefones;
        private ArrayList<Contato> contatos;

        /**
         * Numeric key for mapClientes and for matching 02, 03 and 04 records. The text form is
         * kept for messages.
         */
        private BigDecimal codCliente;

        public Cliente(TrimmedScanner scanner) throws Exception {
            try {
                stringCodCliente = scanner.next();
                cpfCnpj = ajustaCpfCnpj(scanner.next());
                nomeEmpresa = scanner.next();
                tipo = scanner.next();
                logradouro = scanner.next();
                complemento = scanner.next();
                bairro = scanner.next();
                cidade = scanner.next();
                uf = scanner.next();
                cep = scanner.next();
            } catch (NoSuchElementException e) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00499", new IllegalArgumentException("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));
            }
            telefones = new ArrayList<Telefone>();
            contatos = new ArrayList<Contato>();
            // Parsed after the token reads, so a non-numeric client code is reported by
            // stringToBigDecimal with its own error.
            this.codCliente = stringToBigDecimal(stringCodCliente);
        }
    }

    /**
     * Number and type from a 02 or 07 line; insereTelefone looks only at the types FON, COM, CEL
     * and FAX.
     */
    private class Telefone {

        private String numTelefone;
        private String tipo;

        //Numero de Telefone Tipo
        public Telefone(TrimmedScanner scanner) throws Exception {
            try {
                numTelefone = scanner.next();
                tipo = scanner.next();
            } catch (NoSuchElementException e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00500", new Exception("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));
            }
        }
    }

    /**
     * A contact from a 03 or 08 line, cut at parse time to the lengths that insereContato writes.
     */
    private class Contato {

        private String nome;
        private String atividade;
        private String nrosTelefone;

        //Nome Atividade Numeros de Telefone
        public Contato(TrimmedScanner scanner) throws Exception {
            try {
                nome = limitaTamanho(scanner.next(), 40);
                atividade = limitaTamanho(scanner.next(), 20);
                nrosTelefone = limitaTamanho(scanner.next(), 13);
            } catch (NoSuchElementException e) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00501", new Exception("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));
            }
        }
    }

    /**
     * One 04 line. The money fields are kept both as text and as BigDecimal, and documentos
     * collects the 05 lines that refer to this operation.
     */
    private class Operacao {

        private String stringCodCliente;
        private String stringNumOperacao;
        private String dataOperacao;
        private String dataPagamento;
        private String stringValorIRRF;
        private String stringValorIOF;
        private String stringValorAdValorem;
        private String stringValorDespesas;
        private String stringValorCompra;
        private String stringValorLiquido;

        private ArrayList<Documento> documentos;

        private BigDecimal codCliente;
        private BigDecimal numOperacao;
        private BigDecimal valorIRRF;
        private BigDecimal valorIOF;
        private BigDecimal valorAdValorem;
        private BigDecimal valorDespesas;
        private BigDecimal valorCompra;
        private BigDecimal valorLiquido;
        private BigDecimal valorNota;

        //stringCodCliente stringNumOperacao Data da Operacao Data do Pagamento Valor IRRF Valor IOF Valor AdValorem
        //Valor Despesas Valor Compra Valor Líquido
        public Operacao(TrimmedScanner scanner) throws Exception {
            try {
                this.stringCodCliente = scanner.next();
                this.stringNumOperacao = scanner.next();
                this.dataOperacao = scanner.next();
                this.dataPagamento = scanner.next();
                this.stringValorIRRF = scanner.next();
                this.stringValorIOF = scanner.next();
                this.stringValorAdValorem = scanner.next();
                this.stringValorDespesas = scanner.next();
                this.stringValorCompra = scanner.next();
                this.stringValorLiquido = scanner.next();
            } catch (NoSuchElementException e) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00502", new IllegalArgumentException("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));
            }
            this.codCliente = stringToBigDecimal(this.stringCodCliente);
            this.numOperacao = stringToBigDecimal(this.stringNumOperacao);
            this.valorIRRF = stringToBigDecimal(this.stringValorIRRF);
            this.valorIOF = stringToBigDecimal(this.stringValorIOF);
            this.valorAdValorem = stringToBigDecimal(this.stringValorAdValorem);
            this.valorDespesas = stringToBigDecimal(this.stringValorDespesas);
            this.valorCompra = stringToBigDecimal(this.stringValorCompra);
            this.valorLiquido = stringToBigDecimal(this.stringValorLiquido);
            // The note value is expenses plus AdValorem plus purchase minus IRRF. For example, 100
            // + 20 + 1000 − 15 gives 1105, while the three items on the note add up to 1120.
            this.valorNota = valorDespesas.add(valorAdValorem).add(valorCompra).subtract(valorIRRF);
            this.documentos = new ArrayList<Documento>();
        }
    }

    /**
     * One 05 line: a received document of an operation, with the Sacado's CPF/CNPJ and name used
     * to resolve the partner.
     */
    private class Documento {

        //stringNumOperacao Data da Operacao stringNumDocumento Data do Vencimento
        //Valor CPF/CNPJ Nome do Sacado Tipo de Documento
        private String stringNumOperacao;
        private String dataOperacao;
        private String stringNumDocumento;
        private String dataVencimento;
        private String stringValor;
        private String cpfCnpj;
        private String nomeSacado;
        private String tipoDocumento;

        private BigDecimal numOperacao;
        private BigDecimal numDocumento;
        private BigDecimal valor;

        public Documento(TrimmedScanner scanner) throws Exception {
            try {
                this.stringNumOperacao = scanner.next();
                this.dataOperacao = scanner.next();
                this.stringNumDocumento = scanner.next();
                this.dataVencimento = scanner.next();
                this.stringValor = scanner.next();
                this.cpfCnpj = ajustaCpfCnpj(scanner.next());
                this.nomeSacado = scanner.next();
                this.tipoDocumento = scanner.next();
            } catch (NoSuchElementException e) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00503", new IllegalArgumentException("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));

            }
            this.numOperacao = stringToBigDecimal(this.stringNumOperacao);
            // Only the first 9 characters are parsed, and text that is not a number becomes zero.
            // "12345678901" gives 123456789, and "A-55" gives 0.
            try {
                this.numDocumento = new BigDecimal(limitaTamanho(this.stringNumDocumento, 9));
            } catch (NumberFormatException e) {
                this.numDocumento = BigDecimal.ZERO;
            }
            this.valor = stringToBigDecimal(this.stringValor);
        }
    }

    /**
     * Address data of one 06 line, plus the phones and contacts that later 07 and 08 lines attach;
     * resolveSacado uses it only when a partner has to be created or completed.
     */
    private class Sacado {

        //CGC_CPF Tipo Pessoa Logradouro Complemento Bairro Cidade UF CEP
        private String cpfCnpj;
        private String tipo;
        private String logradouro;
        private String complemento;
        private String bairro;
        private String cidade;
        private String uf;
        private String cep;
        private ArrayList<Telefone> telefones;
        private ArrayList<Contato> contatos;

        public Sacado(TrimmedScanner scanner) throws Exception {
            try {
                this.cpfCnpj = ajustaCpfCnpj(scanner.next());
                this.tipo = scanner.next();
                this.logradouro = scanner.next();
                this.complemento = scanner.next();
                this.bairro = scanner.next();
                this.cidade = scanner.next();
                this.uf = scanner.next();
                this.cep = scanner.next();
            } catch (NoSuchElementException e) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00504", new IllegalArgumentException("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));
            }
            this.telefones = new ArrayList<Telefone>();
            this.contatos = new ArrayList<Contato>();
        }
    }

    /**
     * The eight record counts from the 99 line, in the order of types 01 to 08, matching the
     * positions in countRecords.
     */
    private class Trailler {

        private BigDecimal[] numReg = new BigDecimal[8];

        public Trailler(TrimmedScanner scanner) throws Exception {
            try {
                numReg[0] = stringToBigDecimal(scanner.next());
                numReg[1] = stringToBigDecimal(scanner.next());
                numReg[2] = stringToBigDecimal(scanner.next());
                numReg[3] = stringToBigDecimal(scanner.next());
                numReg[4] = stringToBigDecimal(scanner.next());
                numReg[5] = stringToBigDecimal(scanner.next());
                numReg[6] = stringToBigDecimal(scanner.next());
                numReg[7] = stringToBigDecimal(scanner.next());
            } catch (NoSuchElementException e) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "COM_E00505", new IllegalArgumentException("Erro na leitura do registro " + registro + ". Linha: " + nroLinha));
            }
        }
    }

    /**
     * Wraps a Scanner so that every token comes back trimmed. When the line runs out of tokens,
     * the NoSuchElementException from the Scanner passes through, and the record constructors turn
     * it into a layout error.
     */
    private class TrimmedScanner {

        private Scanner delegate;

        TrimmedScanner(Scanner delegate) {
            this.delegate = delegate;
        }

        public String next() throws NoSuchElementException {
            String r = delegate.next();
            return r == null ? null : r.trim();
        }
    }
}
