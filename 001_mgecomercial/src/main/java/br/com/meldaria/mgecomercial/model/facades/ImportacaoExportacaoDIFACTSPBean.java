/*
 * Session bean with three services for a DIFACT file exchange: importing an uploaded file,
 * exporting settled receivables to a pipe-delimited text file, and checking a configured operation
 * type. Import and export both locate their file through a parent HTTP session attribute whose key
 * arrives in the request; the upload is read from it, and the export result is stored under it for
 * download. Each service opens its own JDBC session, closes it in finally and routes every
 * exception through MGEModelException.throwMe. Import parsing and the validation rule are
 * delegated to ImportacaoExportacaoDIFACTHelper.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class ImportacaoExportacaoDIFACTSPBean implements SessionBean {

    /**
     * Set by setSessionContext and passed to SPBeanUtils by throwExceptionRollingBack.
     */
    protected SessionContext context;

    /**
     * Reads the session key from the chave attribute of param, fetches the upload stored under
     * that key and lets the helper process it over this method's JDBC connection.
     */
    public void importarArquivo(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            String chaveSessao = XMLUtils.getAttributeAsString(param, "chave");

            // The file is taken from the parent session returned by MGESession.getSessaoPai, not
            // the request's own session, so the upload must have been stored there under the same
            // key.
            Object file = MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(chaveSessao);

            // A missing attribute and an attribute of the wrong type are reported with distinct
            // codes, COM_E00438 and COM_E00439, before any processing starts.
            if (file == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00438", new Exception("Arquivo de importação não encontrado."));
            if (!(file instanceof FileItem))
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00439", new Exception("Arquivo na sessão não é um FileItem."));

            // The helper gets the service context and the open JDBC wrapper; that connection is
            // closed in finally once processarArquivo returns or throws.
            ImportacaoExportacaoDIFACTHelper impExp = new ImportacaoExportacaoDIFACTHelper(ctx, jdbc);
            impExp.processarArquivo((FileItem) file);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Builds the export in three record types: one 00 header taken from the first result row, one
     * 01 line per settled title, and a 99 trailer with the line count. The bytes are then stored
     * in the parent HTTP session under chaveSessaoArquivo.
     */
    public void exportarArquivo(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            String chaveSessaoArquivo = XMLUtils.getAttributeAsString(element, "chaveSessaoArquivo");
            Element parameters = element.getChild("parametros");
            // Both dates reach the query exactly as the strings received in the request
            // attributes, with no conversion here.
            String dtBaixaInicial = XMLUtils.getAttributeAsString(parameters, "dtBaixaInicial");
            String dtBaixaFinal = XMLUtils.getAttributeAsString(parameters, "dtBaixaFinal");

            // The temp file in the service temp folder is only a staging area; its bytes end up in
            // the session, and deleteOnExit removes it when the JVM exits.
            File arquivo = File.createTempFile("exportDIFACT", ".txt", ServiceContext.getCurrent().getTempFolder());
            arquivo.deleteOnExit();

            NativeSql queTits = new NativeSql(jdbc);

            // Selects titles with RECDESP = 1 that carry an AD_NROOPDIFACT number and a reconciled
            // bank movement, and whose DHBAIXA falls inside the inclusive range. The partner
            // document comes from TGFPAR and the company CNPJ and name from TSIEMP.
            queTits.appendSql(" SELECT (SELECT PAR.CGC_CPF FROM TGFPAR PAR WHERE PAR.CODPARC = FIN.CODPARC) CPF_CNPJ, ");
            queTits.appendSql(" EMP.CGC  CNPJ_EMP, ");
            queTits.appendSql(" EMP.RAZAOSOCIAL  RAZAOSOCIAL_EMP, ");
            queTits.appendSql(" DTVENC, ");
            queTits.appendSql(" AD_NRODOCDIFACT, ");
            queTits.appendSql(" VLRDESDOB, ");
            queTits.appendSql(" DHBAIXA, ");
            queTits.appendSql(" VLRBAIXA, ");
            queTits.appendSql(" VLRDESC ");
            queTits.appendSql(" FROM TGFFIN FIN, TSIEMP EMP");
            // EXISTS keeps only titles linked through NUBCO to at least one TGFMBC row with
            // CONCILIADO = 'S', so unreconciled settlements are left out.
            queTits.appendSql(" WHERE EXISTS (SELECT 1  ");
            queTits.appendSql(" \t\t\t  FROM TGFMBC MBC  ");
            queTits.appendSql(" \t\t\t  WHERE FIN.NUBCO = MBC.NUBCO ");
            queTits.appendSql(" \t\t\t\tAND CONCILIADO = 'S' ) ");
            queTits.appendSql(" AND FIN.CODEMP = EMP.CODEMP ");
            queTits.appendSql(" AND AD_NROOPDIFACT IS NOT NULL ");
            queTits.appendSql(" AND RECDESP = 1 ");
            queTits.appendSql(" AND DHBAIXA >= :DHBAIXAINICIAL ");
            queTits.appendSql(" AND DHBAIXA <= :DHBAIXAFINAL ");

            queTits.setNamedParameter("DHBAIXAINICIAL", dtBaixaInicial);
            queTits.setNamedParameter("DHBAIXAFINAL", dtBaixaFinal);
            ResultSet rset = queTits.executeQuery();

            BufferedWriter bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            int countDocs = 0;

            while (rset.next()) {
                // The header is written once, before the first detail line, from that first row's
                // company; if rows span several companies, only the first one appears in it.
                if (countDocs == 0)
                    bufWriteArquivo.write("00|1|RECEBIMENTO|" + rset.getString("CNPJ_EMP").trim() + "|" + rset.getString("RAZAOSOCIAL_EMP").trim() + "|" + TimeUtils.getNow("dd/MM/yyyy") + "|\r\n");

                StringBuffer linhaDocW = new StringBuffer();
                linhaDocW.append("01|");
                // countDocs counts detail lines and also serves as the first-row flag for the
                // header and the total for the 99 trailer.
                countDocs++;
                linhaDocW.append(rset.getString("CPF_CNPJ").trim());
                linhaDocW.append("|");
                linhaDocW.append(df.format(rset.getTimestamp("DTVENC")));
                linhaDocW.append("|");
                linhaDocW.append(rset.getString("AD_NRODOCDIFACT").trim());
                linhaDocW.append("|");
                // Locale.US forces a dot separator with two decimals, e.g. 1234.5 becomes 1234.50
                // and 10 becomes 10.00; the same format is used for the three amounts.
                linhaDocW.append(String.format(Locale.US, "%.2f", rset.getBigDecimal("VLRDESDOB").doubleValue()));
                linhaDocW.append("|");
                linhaDocW.append(df.format(rset.getTimestamp("DHBAIXA")));
                linhaDocW.append("|");
                linhaDocW.append(String.format(Locale.US, "%.2f", rset.getBigDecimal("VLRBAIXA").doubleValue()));
                linhaDocW.append("|");
                linhaDocW.append(String.format(Locale.US, "%.2f", rset.getBigDecimal("VLRDESC").doubleValue()));
                linhaDocW.append("|");
                linhaDocW.append("\r\n");

                bufWriteArquivo.write(linhaDocW.toString());
            }

            // With no matching title no file is produced: the method fails with COM_E00440 before
            // the trailer is written or anything is put in the session.
            if (countDocs == 0)
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00440", new MGEModelException("Não foram encontrados finaceiros baixados e conciliados no período especificado."));

            // Trailer carries the detail count, e.g. three titles give 99|3|; unlike the other
            // records it has no CRLF terminator.
            bufWriteArquivo.write("99|" + countDocs + "|");
            bufWriteArquivo.flush();
            bufWriteArquivo.close();

            HttpSession session = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

            // The finished file is read back into a byte array sized by its length, so the session
            // keeps the bytes rather than a path to the temp file.
            byte[] arquivoBytes = new byte[(int) arquivo.length()];
            FileInputStream fileInputStream = new FileInputStream(arquivo);
            fileInputStream.read(arquivoBytes);
            fileInputStream.close();

            // Download name embeds today's date in yyyyMMdd form.
            String nomeArquivo = "Policard_Difact_" + TimeUtils.getNow("yyyyMMdd") + ".txt";

            // Replaces whatever the session held under chaveSessaoArquivo with the new file.
            session.setAttribute(chaveSessaoArquivo, SessionFile.createSessionFile(nomeArquivo, null, arquivoBytes));

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Passes the codTopDesp attribute of the parametros element to
     * ImportacaoExportacaoDIFACTHelper.validarTopEmiteNota; any exception it raises becomes the
     * service error.
     */
    public void validaConfiguracao(ServiceContext ctx) throws MGEModelException {
        JdbcWrapper jdbc = null;
        // This JapeSession is opened before the try block, and finally closes it together with the
        // JDBC session.
        JapeSession.SessionHandle hnd = JapeSession.open();
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametros");

            BigDecimal codTopDesp = XMLUtils.getAttributeAsBigDecimal(parametros, "codTopDesp");

            ImportacaoExportacaoDIFACTHelper.validarTopEmiteNota(codTopDesp);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    protected void setupContext(ServiceContext ctx) throws Exception {
        SPBeanUtils.setupContext(ctx);
    }

    /**
     * Hands the exception and this bean's SessionContext to SPBeanUtils, so the container must
     * already have called setSessionContext.
     */
    protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
        SPBeanUtils.throwExceptionRollingBack(e, this.context);
    }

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
