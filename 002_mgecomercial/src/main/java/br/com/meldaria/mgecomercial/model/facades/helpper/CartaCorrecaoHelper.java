/*
 * Prints correction-letter (carta de correção) events for a batch of notes. It opens one JDBC
 * session and prepares two reusable existence queries, one on the NFe event table and one on the
 * CTe event table. For each note it then loads the header, confirms the event exists and resolves
 * the company's report model. It fills the report with the note number and logo and sends the
 * exported bytes to the print manager. If printing fails and no print service is active, the
 * filled report is saved as an attachment and recorded as a requested print. A missing event or
 * missing company setup becomes a warning in the shared report instead of stopping the batch.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.impressao.InfoImpressao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportException;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ObjectSerializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

public class CartaCorrecaoHelper {

    /**
     * Used both to look up printer settings for the report and as the TIPO of the saved
     * attachment, so both sides refer to the same kind of attachment.
     */
    private static final String TIPO_ANEXO_IMPRESSAO = "I";

    /**
     * Holds the note currently being printed. It is set at the start of imprimeCartaCorrecao and
     * read by gerarJasperPrintCarta, getCompiledReport and solicitarImpressao, so those helpers
     * only work after it is set.
     */
    private DynamicVO notaVO;
    /**
     * Replaced at the start of every batch; it stays null until imprimeCartasCorrecao has run.
     */
    private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;
    /**
     * Open only while imprimeCartasCorrecao runs; both event queries and the report fill use this
     * session.
     */
    private JdbcWrapper jdbc;

    private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    private ReportManager reportManager = ReportManager.getInstance();
    /**
     * Looked up by the CODEMP of the note's company before a report model is resolved.
     */
    private Map<BigDecimal, Report> cacheReportPorEmpresa = new HashMap<BigDecimal, Report>();

    /**
     * Built once per batch with statement reuse, so each note re-executes the same prepared
     * statement with new parameters.
     */
    private NativeSql sqlEventoNFe;
    private NativeSql sqlEventoCTe;

    /**
     * The order matters: the session must be open before the queries are built on it. Only
     * CartaCorrecaoException is absorbed per note; any other exception stops the remaining notes,
     * and the finally block still closes the session. An empty list opens and closes a session and
     * leaves an empty report.
     */
    public void imprimeCartasCorrecao(List<BigDecimal> numerosNotas) throws Exception {
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            relatorioServicosNfe = new ServicosNFeHelper2.RelatorioServicosNfe();

            buildSqlEventoNFe();
            buildSqlEventoCTe();

            for (BigDecimal numeroNota : numerosNotas) {
                imprimeCartaCorrecao(numeroNota);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    private void buildSqlEventoNFe() {
        sqlEventoNFe = new NativeSql(jdbc);
        sqlEventoNFe.setReuseStatements(true);
        // Only whether a row exists matters, and the row counts only if the event is marked
        // processed ('S').
        sqlEventoNFe.appendSql(" SELECT 1 FROM TGFENFE");
        sqlEventoNFe.appendSql(" WHERE PROCESSADO = 'S'");
        sqlEventoNFe.appendSql("   AND NUNOTA = :NUNOTA");
        sqlEventoNFe.appendSql("   AND CODEVENTO = :CODEVENTO");
    }

    private void buildSqlEventoCTe() {
        sqlEventoCTe = new NativeSql(jdbc);
        sqlEventoCTe.setReuseStatements(true);
        // Unlike the NFe query, this one has no processed filter, so any CTe event row with the
        // code counts.
        sqlEventoCTe.appendSql(" SELECT 1 FROM TGFECTE ");
        sqlEventoCTe.appendSql(" WHERE NUNOTA = :NUNOTA");
        sqlEventoCTe.appendSql("   AND CODEVE = :CODEVE");
    }

    /**
     * The CTe/NFe decision made here on the note also chooses the report column in
     * getCompiledReport and the access key used in the print name.
     */
    private void imprimeCartaCorrecao(BigDecimal numeroNota) throws Exception {
        notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", numeroNota);
        try {
            boolean possuiCartaCorrecao;
            if (ComercialUtils.ehCTE(notaVO)) {
                possuiCartaCorrecao = verificaEventoCTeProcessado(numeroNota, ServicosNFeHelper2.EventosNFe.CARTA_CORREACAO);
            } else {
                possuiCartaCorrecao = verificaEventoNFeProcessado(numeroNota, ServicosNFeHelper2.EventosNFe.CARTA_CORREACAO);
            }

            // The error is registered and then caught at the end of this method, where it turns
            // into a warning for this note.
            if (!possuiCartaCorrecao) {
                String msg = String.format("A nota %d não possui evento de carta de correção!", numeroNota.intValue());
                throw SKError.registry(TSLevel.ERROR, "COM_E00617", new CartaCorrecaoException(msg));
            }

            // This can also throw CartaCorrecaoException when the company lacks preferences or a
            // model, which is handled by the same warning path.
            Report relatorioCarta = getCompiledReport();

            JasperPrint jasperPrint = gerarJasperPrintCarta(relatorioCarta);

            // Printer name and copy count come from the print configuration for this report's
            // NURFE and attachment type "I".
            InfoImpressao infoImpressao = ImpressaoUtils.getInfoImpressaoJRXML(relatorioCarta.getNuRfe(), null, TIPO_ANEXO_IMPRESSAO);

            boolean imprimiu = false;
            String localprintername = infoImpressao.getImpressora();
            int copies = infoImpressao.getNumeroCopias();
            // The filled report is exported to bytes here because the print manager receives
            // content, not the JasperPrint object.
            byte[] conteudoExportado = (byte[]) PrintConversionService.getInstance().convert(jasperPrint, byte[].class);

            PrintManager printManager = PrintManager.getInstance();

            BigDecimal userId = AuthenticationInfo.getCurrent().getUserID();
            String userName = AuthenticationInfo.getCurrent().getName();
            BigDecimal codEmp = notaVO.asBigDecimal("CODEMP");

            String jobDescription = jasperPrint.getName();

            // The note number as a string identifies the job, and the company code comes from the
            // note header.
            PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.NOTA, localprintername, jobDescription, copies, userId, userName, codEmp, numeroNota.toString());

            // The returned flag decides the fallback below. A failed print while the print service
            // is active leaves nothing saved.
            imprimiu = printManager.print(printInfo);

            // Sem serviço de impressão ativo, a carta fica salva como anexo para impressão posterior
            if (!imprimiu && !PrintManager.getInstance().isPrintServiceActive()) {
                ImpressaoSolicitada impressao = solicitarImpressao(jasperPrint);
                relatorioServicosNfe.addImpressaoSolicitada(impressao);
            }

        } catch (CartaCorrecaoException e) {
            // The warning is keyed by note number, so the caller can see which notes were skipped.
            relatorioServicosNfe.addAviso(numeroNota, e.getMessage());
        }
    }

    /**
     * Returns true when at least one matching row exists. The shared statement is reused, so the
     * previous note's parameters are cleared first.
     */
    private boolean verificaEventoNFeProcessado(BigDecimal numeroUnicoNota, BigDecimal codigoEvento) throws Exception {
        ResultSet rset = null;
        try {
            sqlEventoNFe.cleanParameters();
            sqlEventoNFe.setNamedParameter("NUNOTA", numeroUnicoNota);
            sqlEventoNFe.setNamedParameter("CODEVENTO", codigoEvento);
            rset = sqlEventoNFe.executeQuery();
            return rset.next();
        } finally {
            // Only the result set is closed; the statement is kept for reuse by the next note in
            // the batch.
            JdbcUtils.closeResultSet(rset);
        }
    }

    private boolean verificaEventoCTeProcessado(BigDecimal numeroUnicoNota, BigDecimal codigoEvento) throws Exception {
        ResultSet rset = null;
        try {
            sqlEventoCTe.cleanParameters();
            sqlEventoCTe.setNamedParameter("NUNOTA", numeroUnicoNota);
            sqlEventoCTe.setNamedParameter("CODEVE", codigoEvento);
            rset = sqlEventoCTe.executeQuery();
            return rset.next();
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Fills the report over the open session's connection with parameters NUNOTA and ARQUIVO_LOGO.
     * It names the print "CCe_" followed by the CTe or NFe access key. That name later serves as
     * the job description and as the attachment description.
     */
    private JasperPrint gerarJasperPrintCarta(Report relatorioCarta) throws Exception {
        Map<String, Object> relatorioCartaParams = new HashMap<String, Object>();
        relatorioCartaParams.put("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
        relatorioCartaParams.put("ARQUIVO_LOGO", ComercialNFEUtils.getPathLogotipoDanfe(notaVO));

        JasperPrint jasperPrint = relatorioCarta.buildJasperPrint(relatorioCartaParams, jdbc.getConnection());

        String descricao = "CCe_";
        if (ComercialUtils.ehCTE(notaVO)) {
            descricao += notaVO.asString("CHAVECTE");
        } else {
            descricao += notaVO.asString("CHAVENFE");
        }

        jasperPrint.setName(descricao);

        return jasperPrint;
    }

    /**
     * On a map miss, reads the company's financial preferences and picks NURFECARTACORRCTE for a
     * CTe or NURFECARTACORR otherwise. It then loads that report through the report manager.
     * Missing preferences or a null report number each throw CartaCorrecaoException under the same
     * error code.
     */
    private Report getCompiledReport() throws CartaCorrecaoException, ReportException {
        DynamicVO empresaVO = notaVO.asDymamicVO("Empresa");
        BigDecimal codigoEmpresa = empresaVO.asBigDecimal("CODEMP");
        Report relatorioCarta = cacheReportPorEmpresa.get(codigoEmpresa);
        if (relatorioCarta == null) {
            DynamicVO empresaFinVO = empresaVO.asDymamicVO("EmpresaFinanceiro");
            if (empresaFinVO == null) {
                String msg = String.format("A empresa %d-%s não possui preferências", empresaVO.asInt("CODEMP"), empresaVO.asString("RAZAOSOCIAL"));
                throw SKError.registry(TSLevel.ERROR, "COM_E00618", new CartaCorrecaoException(msg));
            }

            BigDecimal numeroRelatorioCarta;
            if (ComercialUtils.ehCTE(notaVO)) {
                numeroRelatorioCarta = empresaFinVO.asBigDecimal("NURFECARTACORRCTE");
            } else {
                numeroRelatorioCarta = empresaFinVO.asBigDecimal("NURFECARTACORR");
            }

            if (numeroRelatorioCarta == null) {
                String msg = String.format("A empresa %d-%s não possui modelo de carta de correção.", empresaVO.asInt("CODEMP"), empresaVO.asString("RAZAOSOCIAL"));
                throw SKError.registry(TSLevel.ERROR, "COM_E00618", new CartaCorrecaoException(msg));
            }

            relatorioCarta = reportManager.getReport(numeroRelatorioCarta, dwfFacade);
        }
        return relatorioCarta;
    }

    /**
     * Builds the print request for the current note, saves its attachment first, and returns the
     * request so the caller can add it to the batch report.
     */
    private ImpressaoSolicitada solicitarImpressao(JasperPrint jasperPrint) throws Exception {
        BigDecimal nunota = notaVO.asBigDecimal("NUNOTA");
        String descricao = jasperPrint.getName();

        ImpressaoSolicitada impressaoSolicitada = new ImpressaoSolicitada(nunota, descricao, "SEM IMPRESSORA", TIPO_ANEXO_IMPRESSAO);
        salvarAnexo(impressaoSolicitada, jasperPrint);
        return impressaoSolicitada;
    }

    /**
     * Works as an upsert keyed by CODATA, DESCRICAO and TIPO: the first matching attachment is
     * overwritten, otherwise a new one is created. Reprinting the same note produces the same
     * "CCe_" description, so it replaces the earlier content instead of adding a duplicate.
     */
    private void salvarAnexo(ImpressaoSolicitada impressaoSolicitada, JasperPrint jasperPrint) throws Exception, PersistenceException {
        Object[] anexoPk = {impressaoSolicitada.getCodAta(), impressaoSolicitada.getDescricao(), impressaoSolicitada.getTipo()};
        String where = "this.CODATA = ? AND this.DESCRICAO = ? AND this.TIPO = ?";
        FinderWrapper finder = new FinderWrapper("Anexo", where, anexoPk);

        Collection<PersistentLocalEntity> result = dwfFacade.findByDynamicFinder(finder);
        if (result != null && !result.isEmpty()) {
            PersistentLocalEntity anexoEntity = result.iterator().next();
            DynamicVO anexoVO = (DynamicVO) anexoEntity.getValueObject();
            setAnexoVOProperties(impressaoSolicitada, jasperPrint, anexoVO);
            anexoEntity.setValueObject(anexoVO);
        } else {
            DynamicVO anexoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Anexo");
            setAnexoVOProperties(impressaoSolicitada, jasperPrint, anexoVO);
            dwfFacade.createEntity("Anexo", anexoVO);
        }
    }

    private void setAnexoVOProperties(ImpressaoSolicitada impressaoSolicitada, JasperPrint jasperPrint, DynamicVO anexoVO) throws IOException {
        // The whole JasperPrint object is serialized, not the exported bytes, so the stored
        // content can be filled into a print later.
        byte[] serializedJasper = ObjectSerializer.getByteArray(jasperPrint);
        anexoVO.setProperty("CONTEUDO", serializedJasper);
        anexoVO.setProperty("TIPO", impressaoSolicitada.getTipo());
        anexoVO.setProperty("CODATA", impressaoSolicitada.getCodAta());
        anexoVO.setProperty("DESCRICAO", impressaoSolicitada.getDescricao());
        anexoVO.setProperty("ARQUIVO", impressaoSolicitada.getImpressora());
        // The change timestamp and user are refreshed on every save, including updates.
        anexoVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        anexoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
    }

    /**
     * Returns the report from the last batch, or null if no batch has run yet.
     */
    public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicos() {
        return relatorioServicosNfe;
    }

    /**
     * Checked exception for per-note problems that should become warnings rather than stop the
     * batch.
     */
    private static class CartaCorrecaoException extends Exception {

        public CartaCorrecaoException(String msg) {
            super(msg);
        }
    }

}
