/*
 * Creates, updates, approves, confirms, numbers and prints commercial notes (TGFCAB headers with
 * their items) using the entity facade, direct JDBC and stored procedures. processaNota and
 * processaNotaEPI turn a request map into header VOs through setDadosNota. incluiAlteraNota and
 * incluiAlteraNotaEPI then build the items, check stock with validaEstoque, save them, recompute
 * totals and print released notes. aprovarNota and confirmarNota reload a header by NUNOTA and run
 * validacoes; only when no errors were collected do they change its state inside a JTA
 * transaction, and confirmation can number, confirm and print as one unit. An instance keeps state
 * between calls in mensagens and itensNotaAnterior, and validaInclusao checks header codes against
 * the configured usage rules.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.mgecomercial.model.impressao.PrintJob;
import br.com.meldaria.mgecomercial.model.impressao.ServicoImpressao;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.comercial.eventos.EventosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;
import br.com.meldaria.modelcore.util.ValidationMessages;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The instance fields mensagens and itensNotaAnterior are reused and cleared by later calls, so an
 * instance only holds the results of its most recent operation.
 */
public class CAMServicoNotaHelpper {

    /**
     * Used only by confirmaNota, which applies the note's stock movement before the confirmation
     * procedure runs.
     */
    private EstoqueHelpper estoqueHelpper = null;

    /**
     * Maps "NUNOTA:SEQUENCIA" to the item VO that existed before an update, for example key
     * "123:1". incluiAlteraNota and incluiAlteraNotaEPI fill it just before removing the old
     * items. zerarEstoqueAnterior reads it while validaEstoque runs with update set, so it must be
     * filled before that check.
     */
    private Map itensNotaAnterior;

    /**
     * Collects warnings and errors from validacoes and the helper checks. aprovarNota and
     * confirmarNota clear it first and return this same object, so a result a caller kept from an
     * earlier call is emptied by the next one.
     */
    private ValidationMessages mensagens = null;

    /**
     * Format selectors for the switch in aplicaMascara; a value outside 0..8 matches no case and
     * leaves the result null.
     */
    private static final int TIPO_DATA = 0;
    private static final int TIPO_CGCCPF = 1;
    private static final int TIPO_FONE = 2;
    private static final int TIPO_INSCESTADUAL = 3;
    private static final int TIPO_DECIMAL = 4;
    private static final int TIPO_TEXTO = 5;
    private static final int TIPO_CEP = 6;
    private static final int TIPO_INTEIRO = 7;
    private static final int TIPO_RG = 8;

    /**
     * Each instance gets its own stock helper, message list and map of previous items.
     */
    public CAMServicoNotaHelpper() throws Exception {
        itensNotaAnterior = new HashMap();
        estoqueHelpper = new EstoqueHelpper();
        mensagens = new ValidationMessages();
    }

    /*
     * Método que faz a impressão da nota.
     */
    public static boolean imprimirNota(BigDecimal nuNota) throws Exception {

        // Queues a print job for a released note. The TOP must not forbid printing (EMITENOTA "N"
        // gives COM_E00407) and STATUSNOTA must be "L" (otherwise COM_E00408). The method returns
        // true whenever no exception escapes.
        NumeracaoNotaHelper.InformacaoNumeracao infoNumeracao = null;

        CabecalhoNotaVO notaVO = loadNotaVO(nuNota);

        TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

        if ("N".equals(topVO.getEMITENOTA())) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00407", new IllegalStateException("A TOP não permite a impressão da nota."));
        }

        if (!"L".equals(notaVO.getSTATUSNOTA())) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00408", new IllegalStateException("Nota não está confirmada."));
        }

        NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();

        // The numbering configuration gives both the fallback print model (MODNOTAFIS) and,
        // through infoNumeracao, the printer name used for the job.
        DynamicVO tgfNumVO = nnh.getDadosImpressao(notaVO);

        infoNumeracao = nnh.getInformacaoNumeracao(notaVO);

        BigDecimal codModelo = null;

        // The TOP's own model CODMODNF takes priority. The numbering model is used only when the
        // TOP leaves it null, and if both are null COM_E00409 is raised.
        if (topVO.getCODMODNF() != null) {
            codModelo = topVO.getCODMODNF();
        } else {
            codModelo = tgfNumVO.asBigDecimal("MODNOTAFIS");
        }

        if (codModelo == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00409", new IllegalStateException("Modelo para impressão não foi encontrado."));
        }

        // The placeholder map is built first and attached to the job, so the job carries every
        // header, partner and item value the model can reference.
        Map ambienteImpressao = resolveAmbienteImpressao(notaVO);

        ServicoImpressao impr = ServicoImpressao.getInstance();

        PrintJob.JobInfo job = new PrintJob.JobInfo(infoNumeracao.getNomeImpressora(), codModelo);

        job.setAmbienteImpressao(ambienteImpressao);

        impr.addPrinter(job);

        return true;
    }

    /**
     * Método que faz a numeração da nota.
     */
    public static void numerarNota(CabecalhoNotaVO notaVO) throws Exception {

        // Delegates number assignment to NumeracaoNotaHelper, then writes whatever NUMNOTA the VO
        // holds back to TGFCAB by NUNOTA with a direct UPDATE. Called by confirmarNota when
        // NUMNOTA is still 0, and by the include flows for new notes whose status is "L".
        NumeracaoNotaHelper.InformacaoNumeracao infoNumeracao = null;

        TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

        NumeracaoNotaHelper nnh = new NumeracaoNotaHelper();

        nnh.numerarNota(notaVO);

        atualizarNumNota(notaVO.getNUNOTA(), notaVO.getNUMNOTA());
    }

    /**
     * Marks a note as approved. A null NUNOTA or an already approved note throws. Failed
     * validations come back as messages without touching the database. APROVADO is set to "S" in
     * its own transaction only when mensagens holds no errors.
     */
    public ValidationMessages aprovarNota(BigDecimal nuNota) throws Exception {

        if (nuNota == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00410", new IllegalArgumentException("NUNOTA deve ser informado para confirmar a nota."));
        }

        // Clearing here keeps messages from a previous call on this instance out of this result.
        mensagens.clear();

        CabecalhoNotaVO notaVO = loadNotaVO(nuNota);

        if ("S".equals(notaVO.getAPROVADO())) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00411", new IllegalStateException("Nota já está aprovada."));
        }

        validacoes(notaVO);

        if (mensagens.hasErrors()) {
            return mensagens;
        }

        JdbcWrapper jdbcWrapper = null;

        try {

            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            StringBuffer buf = new StringBuffer("UPDATE TGFCAB SET APROVADO = 'S'");
            buf.append("WHERE NUNOTA = ? ");
            // The APROVADO = 'N' condition makes the update change no row if the note was approved
            // between the check above and this statement.
            buf.append("AND APROVADO = 'N' ");

            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

            ps.setBigDecimal(1, nuNota);

            TransactionManager txMgr = TXManagerUtil.lookup();
            txMgr.begin();

            Transaction tx = null;

            try {

                tx = txMgr.getTransaction();

                ps.executeUpdate();

                tx.commit();

            } catch (Exception e) {

                // If the update or the commit fails, the transaction is rolled back, the message
                // is recorded in mensagens and the exception is rethrown, so the caller gets the
                // exception rather than the returned list.
                if (tx != null) {
                    tx.rollback();
                }

                mensagens.add(ValidationMessages.ERROR, e.getMessage());
                throw e;
            }

        } catch (Exception e) {
            throw e;
        } finally {

            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }
        }

        return mensagens;
    }

    /**
     * Método que faz a confirmação da nota
     */
    public ValidationMessages confirmarNota(BigDecimal nuNota) throws Exception {

        // msgLocal names the step in progress (numbering, confirming or printing). It is prefixed
        // to the message of any failure, which is wrapped as COM_E00415.
        String msgLocal = null;

        if (nuNota == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00412", new IllegalArgumentException("NUNOTA deve ser informado para confirmar a nota."));
        }

        CabecalhoNotaVO notaVO = loadNotaVO(nuNota);

        // Status "L" means confirmed, so a second confirmation is refused. Cupom fiscal notes are
        // refused as well, recognised either by the TOP flag or by series "CF".
        if ("L".equals(notaVO.getSTATUSNOTA())) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00413", new IllegalStateException("Nota já está confirmada."));
        }

        mensagens.clear();

        TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

        if (("S".equals(topVO.getCUPOMFISCAL())) || ("CF".equals(notaVO.getSERIENOTA()))) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00414", new IllegalArgumentException("Cupom fiscal não pode ser confirmado por este serviço."));
        }

        // The release checks and validacoes only add messages here; the flow goes on until the
        // error test below.
        mensagens.add(EventosHelpper.validarLiberacaoConfirmacao(nuNota, "S".equals(topVO.getEXIGELIB())));

        validacoes(notaVO);

        // Taxes are recalculated only when the ICMS base is still zero and the TOP's CALCICMS is
        // not "G". The note is then reloaded so later steps see what ImpostosHelpper wrote.
        // Example: BASEICMS 0.00 with CALCICMS "N" runs the calculation; BASEICMS 150.00 skips it.
        if ((notaVO.getBASEICMS().doubleValue() == 0.0) && (!"G".equals(topVO.getCALCICMS()))) {

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

            impostosHelpper.calcularImpostos(nuNota);

            mensagens.add(impostosHelpper.getMensagens());

            notaVO = loadNotaVO(nuNota);
        }

        if (mensagens.hasErrors()) {
            return mensagens;
        }

        // Numbering, confirmation and optional printing share one transaction, and the TOP's
        // TRAVAFIMIMP decides where it is committed.
        TransactionManager txMgr = TXManagerUtil.lookup();
        txMgr.begin();

        Transaction tx = null;

        try {

            tx = txMgr.getTransaction();

            msgLocal = "numerando:";

            // Only a note still numbered 0 gets a number, so a number given at inclusion is kept.
            if (notaVO.getNUMNOTA().intValue() == 0) {
                numerarNota(notaVO);
            }

            msgLocal = "confirmando:";

            // A TIPATUALFIN of "P" sends the provision flag "S" to the stored procedure; any other
            // value sends "N".
            confirmaNota(notaVO.getNUNOTA(), topVO.getATUALFIN(), topVO.getTIPATUALFIN().equals("P") ? "S" : "N");

            // Without TRAVAFIMIMP "S", the confirmation is committed before printing and tx is set
            // to null, so a print failure cannot roll it back and the catch skips the rollback.
            // With "S", the commit waits until printing succeeds, and a print failure undoes the
            // numbering and the confirmation.
            if (!"S".equals(topVO.getTRAVAFIMIMP())) {
                tx.commit();
                tx = null;
            }

            msgLocal = "Imprimindo:";

            if ("S".equals(topVO.getEMITENOTA())) {
                imprimirNota(nuNota);
            }

            if ("S".equals(topVO.getTRAVAFIMIMP())) {
                tx.commit();
            }

        } catch (Exception e) {

            // Example: a failure inside imprimirNota reaches the caller as "Imprimindo:" followed
            // by the original message, after any open transaction has been rolled back.
            if (tx != null) {
                tx.rollback();
            }

            throw SKError.registry(TSLevel.ERROR, "COM_E00415", new Exception(msgLocal + e.getMessage()));
        }

        return mensagens;
    }

    /**
     * Builds one header from the request map, sets the authenticated user as CODUSU, and saves the
     * header with its items. The result holds exactly one element when no exception is thrown.
     * Items are read from "itens"; an empty collection raises COM_E00416 before anything is
     * written.
     */
    public Collection processaNota(Map dados, AuthenticationInfo authInfo) throws Exception {

        Collection result = new ArrayList();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Starting from the entity's default value object keeps the defaults for fields that
        // setDadosNota does not set.
        CabecalhoNotaVO notaVO = (CabecalhoNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota")).wrapInterface(CabecalhoNotaVO.class);

        setDadosNota(notaVO, dados);
        notaVO.setCODUSU(authInfo.getUserID());

        Collection itens = (Collection) dados.get("itens");

        if (itens.size() == 0) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00416", new IllegalStateException("Não é permitido inserir nota sem itens."));
        }

        result.add(incluiAlteraNota(notaVO, itens, dados));

        return result;
    }

    /**
     * Splits one request into one note per company. Items whose CODEMP differs from the header's
     * go to a separate header with the same data, that company code and a null NUNOTA, so it is
     * inserted as new. Example: a header for company 1 with items for companies 1, 2 and 2 gives
     * two notes, the second holding both company-2 items.
     */
    public Collection processaNotaEPI(Map data, AuthenticationInfo authInfo) throws Exception {

        Collection result = new ArrayList();
        Map notas = new HashMap();

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        CabecalhoNotaVO notaVO = (CabecalhoNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota")).wrapInterface(CabecalhoNotaVO.class);

        setDadosNota(notaVO, data);
        notaVO.setCODUSU(authInfo.getUserID());

        Map nota = new HashMap();
        nota.put("nota", notaVO);
        nota.put("itens", new ArrayList());
        // The header's own note is registered first under its CODEMP; items without a CODEMP fall
        // into it below.
        notas.put(notaVO.getCODEMP(), nota);

        Collection itens = (Collection) data.get("itens");

        for (Iterator ite = itens.iterator(); ite.hasNext();) {

            Map item = (Map) ite.next();

            BigDecimal codEmpItem = ComercialUtils.converterToBigDecimal((String) item.get("CODEMP"));

            if (codEmpItem == null) {
                codEmpItem = notaVO.getCODEMP();
            }

            if (notaVO.getCODEMP().equals(codEmpItem)) {
                Map notaMap = (Map) notas.get(notaVO.getCODEMP());
                Collection itemNota = (Collection) notaMap.get("itens");
                itemNota.add(item);
            } else {

                // A header is built for every item from another company, but only the first one
                // per company is stored; later items only add themselves to the existing entry.
                CabecalhoNotaVO notaVOAdd = (CabecalhoNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota")).wrapInterface(CabecalhoNotaVO.class);

                setDadosNota(notaVOAdd, data);
                notaVOAdd.setCODUSU(authInfo.getUserID());
                notaVOAdd.setCODEMP(codEmpItem);
                notaVOAdd.setNUNOTA(null);

                Map notaMap = (Map) notas.get(codEmpItem);

                if (notaMap == null) {
                    notaMap = new HashMap();
                    notaMap.put("nota", notaVOAdd);
                    notaMap.put("itens", new ArrayList());
                    notas.put(codEmpItem, notaMap);
                }

                Collection itemNota = (Collection) notaMap.get("itens");
                itemNota.add(item);
            }
        }

        // HashMap iteration decides the order in which notes are created and returned. A company
        // whose item list stayed empty produces no note; this includes the header company when
        // every item names another company.
        for (Iterator ite = notas.entrySet().iterator(); ite.hasNext();) {

            Map.Entry entry = (Map.Entry) ite.next();
            Map dadosNota = (Map) entry.getValue();
            Collection itensNota = (Collection) dadosNota.get("itens");

            if ((itensNota != null) && (!itensNota.isEmpty())) {
                result.add(incluiAlteraNotaEPI((CabecalhoNotaVO) dadosNota.get("nota"), itensNota, data));
            }
        }
        
        return result;
    }

    /**
     * Checks the header codes in dados against the active usage rules. These apply to the user,
     * the employee, the seller, the company, or everyone (type "G"). Rules are processed in
     * SEQUENCIA order and the first violation throws. Values are cast from dados to BigDecimal, so
     * the map must hold that type for these keys.
     */
    public void validaInclusao(Map dados, BigDecimal codUsu) throws Exception {

		BigDecimal codFunc = (BigDecimal) dados.get("CODFUNC");
		BigDecimal codParc = (BigDecimal) dados.get("CODPARC");
		BigDecimal codCenRes = (BigDecimal) dados.get("CODCENCUS");
		BigDecimal codVend = (BigDecimal) dados.get("CODVEND");
		BigDecimal codEmp = (BigDecimal) dados.get("CODEMP");
		BigDecimal codNat = (BigDecimal) dados.get("CODNAT");
		BigDecimal codtipoOper = (BigDecimal) dados.get("CODTIPOPER");
		BigDecimal codProj = (BigDecimal) dados.get("CODPROJ");
		BigDecimal codTipVenda = (BigDecimal) dados.get("CODTIPVENDA");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbcWrapperRegra = null;

		try {

			jdbcWrapperRegra = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapperRegra.openSession();

			StringBuffer bufRegra = new StringBuffer("SELECT CER.TIPO, CER.CHAVE, CER.CODREGRA, CER.SEQUENCIA, REG.INSTPRINC, REG.INSTSEC, REG.TIPO AS TIPOREGRA, REG.DESCRREGRA ");
			bufRegra.append("FROM TGFCER CER, TGFREG REG WHERE ");
			bufRegra.append("((CER.TIPO = 'U' AND CER.CHAVE = ? ) OR ");
			bufRegra.append("(CER.TIPO = 'F' AND CER.CHAVE = ? ) OR ");
			bufRegra.append("(CER.TIPO = 'V' AND CER.CHAVE = ? ) OR ");
			bufRegra.append("(CER.TIPO = 'E' AND CER.CHAVE = ? ) OR ");
			bufRegra.append("(CER.TIPO = 'G')) AND CER.ATIVO = 'S'  ");
			bufRegra.append("AND CER.CODREGRA = REG.CODREGRA ");
			// Rules whose main or secondary instance is a local, bank account, product or product
			// group are left out, so only header-level instances reach the mapping below.
			bufRegra.append("AND REG.INSTPRINC NOT IN ('Local', 'Conta Bancária', 'Produto', 'Grupo de Produtos') ");
			bufRegra.append("AND (REG.INSTSEC is null OR REG.INSTSEC NOT IN ('Local', 'Conta Bancária', 'Produto', 'Grupo de Produtos')) ");
			bufRegra.append("ORDER BY CER.SEQUENCIA ");

			PreparedStatement psRegra = jdbcWrapperRegra.getPreparedStatement(bufRegra.toString());

			psRegra.setBigDecimal(1, codUsu);
			psRegra.setBigDecimal(2, codFunc);
			psRegra.setBigDecimal(3, codVend);
			psRegra.setBigDecimal(4, codEmp);

			ResultSet rsRegra = psRegra.executeQuery();

			String quem, oque, com;

			while (rsRegra.next()) {

				BigDecimal codInstPrinc = null;
				String instPrinc = rsRegra.getString("INSTPRINC");

				// Maps the rule's main instance name to the matching value from dados; an unknown
				// name aborts with COM_E00417.
				if ("Centro de Resultado".equals(instPrinc)) {
					codInstPrinc = codCenRes;
				} else if ("Natureza".equals(instPrinc)) {
					codInstPrinc = codNat;
				} else if ("Projeto".equals(instPrinc)) {
					codInstPrinc = codProj;
				} else if ("TOP".equals(instPrinc)) {
					codInstPrinc = codtipoOper;
				} else if ("Tipo de Negociação".equals(instPrinc)) {
					codInstPrinc = codTipVenda;
				} else if ("Parceiro".equals(instPrinc)) {
					codInstPrinc = codParc;

				} else {

					throw SKError.registry(TSLevel.ERROR, "COM_E00417", new IllegalArgumentException("Instrução principal " + instPrinc + " da regra "
							+ rsRegra.getString("DESCRREGRA") + " não definida"));

				}

				BigDecimal codInstSec = null;
				String instSec = rsRegra.getString("INSTSEC");

				// The secondary instance is optional. A null or empty name leaves codInstSec null
				// and selects the single-key count below; an unknown non-empty name throws
				// COM_E00418.
				if ("Centro de Resultado".equals(instSec)) {
					codInstSec = codCenRes;
				} else if ("Natureza".equals(instSec)) {
					codInstSec = codNat;
				} else if ("Projeto".equals(instSec)) {
					codInstSec = codProj;
				} else if ("TOP".equals(instSec)) {
					codInstSec = codtipoOper;
				} else if ("Tipo de Negociação".equals(instSec)) {
					codInstSec = codTipVenda;
				} else if ("Parceiro".equals(instSec)) {
					codInstSec = codParc;
				} else if ((instSec != null) && (instSec.length() > 0)) {

					throw SKError.registry(TSLevel.ERROR, "COM_E00418", new IllegalArgumentException("Instrução secundária " + instSec + " da regra "
							+ rsRegra.getString("DESCRREGRA") + " não definida"));

				}

				BigDecimal codRegra = rsRegra.getBigDecimal("CODREGRA");

				// Each rule opens a second session on its own wrapper while the rule cursor's
				// session stays open; the finally closes it before the next rule.
				JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

				try {

					jdbcWrapper.openSession();

					PreparedStatement ps = null;

					// Without a secondary value, the rule matches on the main code alone. With
					// one, an active TGFITR row matches when codInstSec lies between CODINSTSECINI
					// and CODINSTSECFIN inclusive; for example, 15 matches a range of 10 to 20.
					if (codInstSec == null) {

						StringBuffer buf = new StringBuffer("SELECT count(*) AS COUNTREGRA FROM TGFITR ITR WHERE ITR.CODREGRA = ? ");
						buf.append("AND ITR.CODINSTPRINC = ? AND ITR.ATIVO = 'S'");

						ps = jdbcWrapper.getPreparedStatement(buf.toString());

						ps.setBigDecimal(1, codRegra);
						ps.setBigDecimal(2, codInstPrinc);

					} else {

						StringBuffer buf = new StringBuffer("SELECT count(*) AS COUNTREGRA FROM TGFITR ITR WHERE ITR.CODREGRA = ? ");
						buf.append("AND ITR.CODINSTPRINC = ? ");
						buf.append("AND ITR.CODINSTSECINI <= ?  ");
						buf.append("AND ITR.CODINSTSECFIN >= ? ");
						buf.append("AND ITR.ATIVO = 'S'");

						ps = jdbcWrapper.getPreparedStatement(buf.toString());

						ps.setBigDecimal(1, codRegra);
						ps.setBigDecimal(2, codInstPrinc);
						ps.setBigDecimal(3, codInstSec);
						ps.setBigDecimal(4, codInstSec);
					}

					boolean erro = false;

					ResultSet rs = ps.executeQuery();

					if (rs.next()) {

						BigDecimal countRegra = rs.getBigDecimal("COUNTREGRA");

						// Type "R" rules forbid the listed combinations, so any match is a
						// violation. All other rule types allow only the listed combinations, so a
						// zero count is a violation. Example: an "R" rule on TOP with 1100 listed
						// gives count 1 and fails; an allowing rule with nothing listed for 1100
						// gives 0 and also fails.
						if (("R".equals(rsRegra.getString("TIPOREGRA"))) && (countRegra != null) && (countRegra.intValue() > 0)) {
							erro = true;
						} else if ((!"R".equals(rsRegra.getString("TIPOREGRA"))) && (countRegra != null) && (countRegra.intValue() == 0)) {
							erro = true;
						}

					}

					if (erro) {

						// The message names who the rule applies to and the instance descriptions,
						// as in "Usuário X não pode usar Y com Z". The shorter COM_E00420 form is
						// used when the rule has no secondary instance.
						quem = getMensagemTipo(rsRegra.getString("TIPO"), rsRegra.getBigDecimal("CHAVE"), codEmp);

						oque = getMensagemInstancia(instPrinc, codInstPrinc);

						if ((instSec == null) || (instSec.length() == 0)) {
							throw SKError.registry(TSLevel.ERROR, "COM_E00420", new IllegalStateException(quem + " não pode usar " + oque));
						}

						com = getMensagemInstancia(instSec, codInstSec);

						throw SKError.registry(TSLevel.ERROR, "COM_E00419", new IllegalStateException(quem + " não pode usar " + oque + " com " + com));
					}

				} finally {

					if (jdbcWrapper != null) {
						jdbcWrapper.closeSession();
					}

				}

			}

		} finally {

			if (jdbcWrapperRegra != null) {
				jdbcWrapperRegra.closeSession();
			}
		}

	}

    /**
     * Copies the request map onto the header VO and resolves the current versions of the TOP and
     * the negotiation type. It throws COM_E00421 or COM_E00422 when either code has no version. It
     * serves both new headers and, in the include flows, the overwriting of an existing header's
     * fields.
     */
    private void setDadosNota(CabecalhoNotaVO notaVO, Map dados) throws Exception {

        BigDecimal numNota = (BigDecimal) dados.get("NUMNOTA");

        // A missing NUMNOTA becomes 0, which confirmarNota and validacoes treat as not yet
        // numbered.
        if (numNota == null) {
            numNota = BigDecimalUtil.valueOf(0L);
        }

        notaVO.setNUMNOTA(numNota);
        notaVO.setNUNOTA((BigDecimal) dados.get("NUNOTA"));

        Timestamp dhAtual = new Timestamp(System.currentTimeMillis());
        // DTNEG and DTMOV default to now and have their time part cleared. DTENTSAI gets the same
        // date as DTNEG, while DTALTER keeps the full current time.
        Timestamp dtNeg = new Timestamp(TimeUtils.clearTime(TimeUtils.getValueOrNow((Timestamp) dados.get("DTNEG")).getTime()));
        Timestamp dtMov = new Timestamp(TimeUtils.clearTime(TimeUtils.getValueOrNow((Timestamp) dados.get("DTMOV")).getTime()));

        notaVO.setDTALTER(dhAtual);
        notaVO.setSERIENOTA((String) dados.get("SERIENOTA"));

        notaVO.setDTNEG(dtNeg);
        notaVO.setDTENTSAI(dtNeg);
        notaVO.setDTMOV(dtMov);
        notaVO.setHRMOV((BigDecimal) dados.get("HRMOV"));
        
        BigDecimal codFunc = (BigDecimal) dados.get("CODFUNC");
        // A CODFUNC of 0 is stored as null, which also makes the include flows skip the EPI status
        // check in buscaStatusNota.
        if((codFunc != null) && (codFunc.intValue() == 0)) {
            codFunc = null;        
        }
                
        notaVO.setCODFUNC(codFunc);    
        
        notaVO.setCODPARC((BigDecimal) dados.get("CODPARC"));
        notaVO.setCODTIPOPER((BigDecimal) dados.get("CODTIPOPER"));

        // The finder keeps the TOP row whose DHALTER equals the latest DHALTER for that code, and
        // the note stores that DHALTER in DHTIPOPER.
        FinderWrapper finderTOP = new FinderWrapper("TipoOperacao",
                "this.DHALTER = (select max(top.dhalter) from tgftop top where top.codtipoper = this.CODTIPOPER AND this.CODTIPOPER = ?)",
                new Object[]{notaVO.getCODTIPOPER()});

        Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);

        if (tops.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00421", new IllegalArgumentException("TOP número " + notaVO.getCODTIPOPER() + " não encontrada na base de dados"));
        }
        TipoOperacaoVO tipoOperacaoVO = (TipoOperacaoVO) tops.iterator().next();
        notaVO.setDHTIPOPER(tipoOperacaoVO.getDHALTER());

        notaVO.setCODTIPVENDA((BigDecimal) dados.get("CODTIPVENDA"));

        // The negotiation type is resolved the same way, by its latest DHALTER, which is then
        // stored in DHTIPVENDA.
        FinderWrapper finderTPV = new FinderWrapper("TipoNegociacao",
                "this.DHALTER = (select max(tpv.dhalter) from tgftpv tpv where tpv.codtipvenda = this.CODTIPVENDA) AND this.CODTIPVENDA = ?",
                new Object[]{notaVO.getCODTIPVENDA()});

        Collection tipVendas = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTPV);

        if (tipVendas.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00422", new IllegalStateException("Tipo de venda não encontrado"));
        }

        DynamicVO tipoVenda = (DynamicVO) tipVendas.iterator().next();

        notaVO.setDHTIPVENDA((Timestamp) tipoVenda.getProperty("DHALTER"));
        notaVO.setOBSERVACAO((String) dados.get("OBSERVACAO"));
        notaVO.setCODOBSPADRAO((BigDecimal) dados.get("CODOBSPADRAO"));
        // VLRNOTA is rounded to two decimals; the discount values are copied as given.
        notaVO.setVLRNOTA(BigDecimalUtil.getRounded((BigDecimal) dados.get("VLRNOTA"), 2));
        notaVO.setVLRDESCTOT((BigDecimal) dados.get("VLRDESCTOT"));
        notaVO.setPERCDESC((BigDecimal) dados.get("PERCDESC"));
        notaVO.setVLRDESCTOTITEM((BigDecimal) dados.get("VLRDESCTOTITEM"));
        notaVO.setCODEMP((BigDecimal) dados.get("CODEMP"));
        notaVO.setCODCENCUS((BigDecimal) dados.get("CODCENCUS"));
        notaVO.setCODVEND((BigDecimal) dados.get("CODVEND"));

    }

    /**
     * Gives the TOP's IPIINCICMS flag to the total calculations, passing both "A" and null on as
     * null.
     */
    private String getIPIincICMS(TipoOperacaoVO top) {
        if (("A".equals(top.getIPIINCICMS())) || (top.getIPIINCICMS() == null)) {
            return null;
        }
        return top.getIPIINCICMS();
    }

    /**
     * Looks up a readable description of an instance code for rule messages, with one query per
     * known instance name. TOP and negotiation type use MIN because those tables hold several
     * versions per code. An unknown name returns an empty string; a known name whose code has no
     * row returns null.
     */
    private String getMensagemInstancia(String instancia, BigDecimal codInst) throws Exception {

        String msg = null;

        StringBuffer buf = new StringBuffer();

        if ("Centro de Resultado".equals(instancia)) {
            buf.append(" SELECT DESCRCENCUS FROM TSICUS WHERE CODCENCUS = ?");
        } else if ("Natureza".equals(instancia)) {
            buf.append(" SELECT DESCRNAT FROM TGFNAT WHERE CODNAT = ?");
        } else if ("Projeto".equals(instancia)) {
            buf.append(" SELECT IDENTIFICACAO FROM TCSPRJ WHERE CODPROJ = ?");
        } else if ("TOP".equals(instancia)) {
            buf.append(" SELECT MIN(DESCROPER) FROM TGFTOP WHERE CODTIPOPER = ?");
        } else if ("Tipo de Negociação".equals(instancia)) {
            buf.append(" SELECT MIN(DESCRTIPVENDA) FROM TGFTPV WHERE CODTIPVENDA = ?");
        } else if ("Parceiro".equals(instancia)) {
            buf.append(" SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = ?");
        } else {
            msg = "";
        }

        if (buf.length() > 0) {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            JdbcWrapper jdbcWrapper = null;

            try {

                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();

                PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

                ps.setBigDecimal(1, codInst);

                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    msg = rs.getString(1);
                }

            } finally {

                if (jdbcWrapper != null) {
                    jdbcWrapper.closeSession();
                }

            }

        }

        return msg;

    }

    /**
     * Builds the subject of a rule message: a fixed prefix for the rule's TIPO followed by the
     * name read for CHAVE. Only "F" binds codEmp as a second parameter, because employee names are
     * read per company. Any other TIPO, such as "G", gives "Regras Gerais " without a query, and a
     * key with no row leaves just the prefix.
     */
    private static String getMensagemTipo(String tipo, BigDecimal chave, BigDecimal codEmp) throws Exception {

        StringBuffer buf = new StringBuffer();

        String descr = null;

        if ("U".equals(tipo)) {

            buf.append("SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = ?");

            descr = "Usuário ";

        } else if ("F".equals(tipo)) {

            buf.append("SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC = ? AND CODEMP = ?");

            descr = "Funcionario ";

        } else if ("V".equals(tipo)) {

            buf.append("SELECT APELIDO FROM TGFVEN WHERE CODVEND = ?");

            descr = "Vendedor ";

        } else if ("E".equals(tipo)) {

            buf.append("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = ?");

            descr = "Empresa ";

        } else {

            descr = "Regras Gerais ";

        }

        if (buf.length() > 0) {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            JdbcWrapper jdbcWrapper = null;

            try {

                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();

                PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

                ps.setBigDecimal(1, chave);

                if ("F".equals(tipo)) {
                    ps.setBigDecimal(2, codEmp);
                }

                ResultSet rs = ps.executeQuery();

                if (rs.next()) {
                    descr = descr + rs.getString(1);
                }

            } finally {

                if (jdbcWrapper != null) {
                    jdbcWrapper.closeSession();
                }

            }

        }

        return descr;

    }

    /**
     * These short overloads pass no pattern, so they fit the types that ignore mascara;
     * TIPO_DECIMAL and TIPO_INTEIRO callers use the four-argument form.
     */
    private static String aplicaMascara(Object valor, int tipo, int largura) {
        return aplicaMascara(valor, tipo, largura, null);
    }

    private static String aplicaMascara(Object valor, int tipo) {
        return aplicaMascara(valor, tipo, 0, null);
    }

    /**
     * Formats one value for a print placeholder according to tipo. largura is used only by
     * TIPO_TEXTO padding, and mascara only by TIPO_DECIMAL and TIPO_INTEIRO. A null value becomes
     * an empty string first, so the text-based cases format "".
     */
    private static String aplicaMascara(Object valor, int tipo, int largura, String mascara) {

        String strValor = valor == null ? "" : valor.toString();
        String resultado = null;

        switch (tipo) {

            case TIPO_DATA:

                SimpleDateFormat frmData = new SimpleDateFormat("dd/MM/yyyy");

                // A null date prints as the blank "  /  /    " template, so the field keeps the
                // width of dd/MM/yyyy.
                resultado = valor != null ? frmData.format(valor) : "  /  /    ";
                break;

            case TIPO_CGCCPF:

                if (strValor == null) {

                    resultado = StringUtils.padr(null, 18);

                } else {

                    StringFormat frmCgcCpf = new StringFormat();

                    // More than 11 characters selects the company-registration pattern; 11 or
                    // fewer selects the individual one. For example, a 14-character value uses
                    // "##.###.###/####-##" and an 11-character value uses "###.###.###-##   ".
                    frmCgcCpf.setPattern(strValor.length() > 11 ? "##.###.###/####-##" : "###.###.###-##   ");
                    resultado = frmCgcCpf.format(strValor);
                }

                break;

            case TIPO_FONE:

                StringFormat frmFone = new StringFormat();

                frmFone.setPattern("%rev%(###)####-####");
                resultado = frmFone.format(strValor);
                break;

            case TIPO_INSCESTADUAL:

                resultado = StringUtils.padr(strValor, 16);
                break;

            case TIPO_DECIMAL:

                DecimalFormat formato = new DecimalFormat(mascara);
                // The value passes through its string form and parseDouble, with null counting as
                // 0. Example: 1234.5 with "#,##0.00#;(#,##0.00#)" prints 1,234.50 in an English
                // locale, and -3 prints (3.00).
                resultado = formato.format(Double.parseDouble(valor != null ? strValor : "0"));

                break;

            case TIPO_TEXTO:
                resultado = StringUtils.padr(strValor, largura);
                break;

            case TIPO_CEP:

                StringFormat frmCep = new StringFormat();
                frmCep.setPattern("##.###-###");

                resultado = frmCep.format(strValor);
                break;

            case TIPO_INTEIRO:

                StringFormat frmInteiro = new StringFormat();
                frmInteiro.setPattern(mascara);

                // Decimals are cut off by intValue before formatting, so 12.9 prints as 12; null
                // prints as 0.
                resultado = frmInteiro.format(valor == null ? "0" : String.valueOf(((BigDecimal) valor).intValue()));
                break;

            case TIPO_RG:

                StringFormat frmRg = new StringFormat();
                frmRg.setPattern("##.###.###");

                resultado = frmRg.format(strValor);
                break;
        }

        return resultado;
    }

    /**
     * Writes the assigned number to TGFCAB by NUNOTA in a separate wrapper session. A NUNOTA with
     * no row updates nothing and raises no error.
     */
    private static void atualizarNumNota(BigDecimal nuNota, BigDecimal numNota) throws Exception {

        JdbcWrapper jdbcWrapper = null;

        try {

            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            StringBuffer buf = new StringBuffer("UPDATE TGFCAB SET NUMNOTA = ? WHERE NUNOTA = ?");

            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

            ps.setBigDecimal(1, numNota);
            ps.setBigDecimal(2, nuNota);

            ps.executeUpdate();

        } finally {

            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }

        }

    }

    /**
     * Decides the status of a note that has an employee: "L" unless an EPI item holds it back.
     * ValidaEPIHelpper describes each item's product, and products flagged NAOEEPI are ignored.
     * With TIPMOV "Q", an item that requires return throws COM_E00423, and a DTVALIDADE later than
     * DTNEG turns the result to "A". A validity equal to DTNEG keeps "L".
     */
    private String buscaStatusNota(CabecalhoNotaVO notaVO, Collection itensNotaVO) throws Exception {

        String result = "L";

        for (Iterator ite = itensNotaVO.iterator(); ite.hasNext();) {
            ItemNotaVO item = (ItemNotaVO) ite.next();

            ValidaEPIHelpper validaEPI = new ValidaEPIHelpper();

            Map epi = validaEPI.validarEPI(notaVO.getCODFUNC(), item.getCODPROD());

            String exigeDev = (String) epi.get("EXIGEDEVOLUCAO");

            Timestamp dtVencimento = (Timestamp) epi.get("DTVALIDADE");

            if (!epi.containsKey("NAOEEPI")) {

                if (("Q".equals(notaVO.getTIPMOV())) && ("S".equals(exigeDev))) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00423",
                            new IllegalStateException("Transação não pode ser efetivada, porque o produto: " + item.getCODPROD() + " exige devolução"));
                }

                if (("Q".equals(notaVO.getTIPMOV())) && (dtVencimento != null)) {

                    long longVencimento = dtVencimento.getTime();

                    if (longVencimento > notaVO.getDTNEG().getTime()) {
                        result = "A";
                    }
                }

            }

        }

        return result;
    }

    /**
     * Reads the reserved quantity in TGFEST for the item's company, origin local, control and
     * product, or zero when there is no stock row. validaEstoque uses it only to choose between
     * the reserved-stock and insufficient-stock messages.
     */
    private BigDecimal buscarReserva(ItemNotaVO itemVO) throws Exception {

        BigDecimal result = BigDecimalUtil.ZERO_VALUE;

        JdbcWrapper jdbcWrapper = null;

        try {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            StringBuffer buf = new StringBuffer("SELECT RESERVADO FROM TGFEST WHERE CODEMP = ? AND CODLOCAL = ? AND CONTROLE = ? AND CODPROD = ?");

            PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());

            ps.setBigDecimal(1, itemVO.getCODEMP());
            ps.setBigDecimal(2, itemVO.getCODLOCALORIG());
            ps.setString(3, itemVO.getCONTROLE());
            ps.setBigDecimal(4, itemVO.getCODPROD());

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("RESERVADO"));
            }

        } catch (Exception e) {
        } finally {

            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }

        }

        return result;
    }

    /**
     * Recomputes the note total through ItemNotaHelpper: first the item sum with the TOP's
     * IPI-in-ICMS and substitution flags, then the header total from that sum. A NUNOTA with no
     * header leaves everything unchanged. Otherwise the VO is written back; VLRNOTA is replaced,
     * rounded to two decimals, only when it differs from the computed value.
     */
    private void calcularTotalNota(BigDecimal nuNota, TipoOperacaoVO top) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        PersistentLocalEntity entity = null;

        try {
            entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
        } catch (FinderException e) {
        }

        if (entity != null) {

            CabecalhoNotaVO notaVO = (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);

            BigDecimal vlrNota = ItemNotaHelpper.calcularTotalItens(notaVO, getIPIincICMS(top), top.getSOMASUBST());
            vlrNota = ItemNotaHelpper.calcularTotalNota(notaVO, top, getIPIincICMS(top), vlrNota, 0.0D);

            if (!notaVO.getVLRNOTA().equals(vlrNota)) {
                notaVO.setVLRNOTA(BigDecimalUtil.getRounded(vlrNota, 2));
            }

            entity.setValueObject(notaVO);

        }

    }

    /**
     * Saves a header with its items. A null NUNOTA inserts a new note through incluirNota;
     * otherwise the stored header is loaded and overwritten by setDadosNota. Items are then
     * rebuilt, stock-checked and saved, and the total, the product-group allocation and the
     * financial entries are recalculated. Released notes of movement Q or L are printed when the
     * TOP emits notes. Failures are rethrown as MGEModelException COM_E00424 with the original as
     * cause.
     */
    private CabecalhoNotaVO incluiAlteraNota(CabecalhoNotaVO notaVO, Collection itens, Map dados) throws Exception {

        try {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity entity = null;
            Collection itensNotaVO = new ArrayList();
            boolean notaNova = notaVO.getNUNOTA() == null;

            if (notaNova) {
                entity = incluirNota(notaVO);
                notaVO = (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
            } else {

                entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", notaVO.getNUNOTA());

                notaVO = (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);

                setDadosNota(notaVO, dados);
            }

            entity.setValueObject(notaVO);

            TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

            EstoqueHelpper.TipoAtualizacaoEstoque tipoAtualEst = null;
            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

            if ((itens != null) && (!itens.isEmpty())) {

                for (Iterator ite = itens.iterator(); ite.hasNext();) {

                    Map item = (Map) ite.next();

                    // Each request item becomes a new ItemNota VO. CODEMP and CODPROD arrive as
                    // strings and are converted here; CODEMP is required for the tax lookup.
                    ItemNotaVO itemNota = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);

                    int codEmp = ComercialUtils.converterToBigDecimal((String) item.get("CODEMP")).intValue();
                    BigDecimal codProd = ComercialUtils.converterToBigDecimal((String) item.get("CODPROD"));

                    // USOPROD from the tax helper is put into the item map, so it reaches
                    // setDadosItemNota along with the other item fields.
                    item.put("USOPROD", impostosHelpper.getUsoProduto(codEmp, codProd));

                    tipoAtualEst = EstoqueHelpper.getAtualizacaoEstoque(topVO, (String) dados.get("USOPROD"));

                    ItemNotaHelpper.setDadosItemNota(itemNota, item, tipoAtualEst);
                    itensNotaVO.add(itemNota);
                }
            }

            // Only notes with an employee go through the EPI status check; other notes keep the
            // status they already have, which is "A" for new ones.
            if(notaVO.getCODFUNC() != null){
            	notaVO.setSTATUSNOTA(buscaStatusNota(notaVO, itensNotaVO));
            }
            
            notaVO = (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);

            entity.setValueObject(notaVO);

            // A new note is numbered at once only if the EPI check released it. Its stock check
            // runs without previous quantities, since nothing was saved for it before.
            if (notaNova) {

                if ("L".equals(notaVO.getSTATUSNOTA())) {
                    numerarNota(notaVO);
                }

                validaEstoque(itensNotaVO, notaVO.getTIPMOV(), false);

                ItemNotaHelpper.saveItensNota(itensNotaVO, notaVO);

            } else {

                // For an existing note, the old items are kept in itensNotaAnterior and deleted
                // before the new ones are saved. validaEstoque then runs with update set, so
                // zerarEstoqueAnterior can count each old quantity as available again.
                FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", notaVO.getNUNOTA());

                Collection itensNota = dwfEntityFacade.findByDynamicFinder(finder);

                itensNotaAnterior.clear();

                for (Iterator ite = itensNota.iterator(); ite.hasNext();) {

                    PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                    ItemNotaVO itemVO = (ItemNotaVO) ((DynamicVO) itemEntity.getValueObject()).wrapInterface(ItemNotaVO.class);

                    itensNotaAnterior.put(itemVO.getNUNOTA() + ":" + itemVO.getSEQUENCIA(), itemVO);

                    itemEntity.remove();
                }

                validaEstoque(itensNotaVO, notaVO.getTIPMOV(), true);
                ItemNotaHelpper.saveItensNota(itensNotaVO, notaVO);
            }

            TipoOperacaoVO top = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

            // Totals are recalculated after the items are saved; calcularTotalNota reloads the
            // header by NUNOTA.
            calcularTotalNota(notaVO.getNUNOTA(), top);

            RateioHelpper.ratearProdutoGrupoNota(notaVO.getNUNOTA());

            // VLRENTRADA must be present in dados because its doubleValue is passed directly;
            // DTPRIVCT and DTFIXAVCT are passed on as they are.
            FinanceiroHelpper finHelper = new FinanceiroHelpper();

            Timestamp dtPrimeiraParcela = (Timestamp) dados.get("DTPRIVCT");
            BigDecimal valorEntrada = (BigDecimal) dados.get("VLRENTRADA");
            Timestamp dtFixaVencto = (Timestamp) dados.get("DTFIXAVCT");

            finHelper.checkFinanceiro(notaVO, dtPrimeiraParcela, valorEntrada.doubleValue(), dtFixaVencto);

            // The indexOf test on "Q-L" accepts TIPMOV "Q" or "L"; printing also requires status
            // "L" and EMITENOTA "S".
            if (("Q-L".indexOf(notaVO.getTIPMOV()) != -1) && ("L".equals(notaVO.getSTATUSNOTA())) && ("S".equals(top.getEMITENOTA()))) {
                imprimirNota(notaVO.getNUNOTA());
            }

            return notaVO;

        } catch (Exception e) {

            // Whatever the failure, the caller receives a single model exception carrying the
            // original message, with the original kept as cause for tracing.
            MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00424", new MGEModelException(e.getMessage()));
            me.initCause(e);
            throw me;

        }

    }

    /**
     * Follows the same flow as incluiAlteraNota for the per-company notes of processaNotaEPI, with
     * these differences: items without CODEMP get the header's company, items are saved through
     * saveItensNotaEPI, no financial entries are created, and failures are wrapped as COM_E00425.
     */
    private CabecalhoNotaVO incluiAlteraNotaEPI(CabecalhoNotaVO notaVO, Collection itens, Map dados) throws Exception {

        try {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            PersistentLocalEntity entity = null;
            Collection itensNotaVO = new ArrayList();
            boolean notaNova = notaVO.getNUNOTA() == null;

            if (notaNova) {

                entity = incluirNotaEPI(notaVO);

                notaVO = (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);

            } else {

                entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", notaVO.getNUNOTA());

                notaVO = (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);

                setDadosNota(notaVO, dados);
            }

            TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

            EstoqueHelpper.TipoAtualizacaoEstoque tipoAtualEst = null;
            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

            if ((itens != null) && (!itens.isEmpty())) {

                for (Iterator ite = itens.iterator(); ite.hasNext();) {

                    Map item = (Map) ite.next();

                    ItemNotaVO itemNota = (ItemNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota")).wrapInterface(ItemNotaVO.class);

                    // An item without CODEMP belongs to the header company, as the split assigned it.
                    if (ComercialUtils.converterToBigDecimal((String) item.get("CODEMP")) == null) {
                        item.put("CODEMP", notaVO.getCODEMP().toString());
                    }
                    int codEmp = ComercialUtils.converterToBigDecimal((String) item.get("CODEMP")).intValue();
                    BigDecimal codProd = ComercialUtils.converterToBigDecimal((String) item.get("CODPROD"));

                    item.put("USOPROD", impostosHelpper.getUsoProduto(codEmp, codProd));

                    tipoAtualEst = EstoqueHelpper.getAtualizacaoEstoque(topVO, (String) dados.get("USOPROD"));

                    ItemNotaHelpper.setDadosItemNota(itemNota, item, tipoAtualEst);

                    itensNotaVO.add(itemNota);
                }
            }

            if(notaVO.getCODFUNC() != null){
            	notaVO.setSTATUSNOTA(buscaStatusNota(notaVO, itensNotaVO));
            }
            
            entity.setValueObject(notaVO);

            // As in the plain flow, a new note is numbered only when released. On updates, the
            // previous items are stored in itensNotaAnterior and removed before the stock check
            // with update set.
            if (notaNova) {

                if ("L".equals(notaVO.getSTATUSNOTA())) {
                    numerarNota(notaVO);
                }

                validaEstoque(itensNotaVO, notaVO.getTIPMOV(), false);

                ItemNotaHelpper.saveItensNotaEPI(itensNotaVO, notaVO);

            } else {

                FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", notaVO.getNUNOTA());

                Collection itensNota = dwfEntityFacade.findByDynamicFinder(finder);

                itensNotaAnterior.clear();

                for (Iterator ite = itensNota.iterator(); ite.hasNext();) {

                    PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
                    ItemNotaVO itemVO = (ItemNotaVO) ((DynamicVO) itemEntity.getValueObject()).wrapInterface(ItemNotaVO.class);

                    itensNotaAnterior.put(itemVO.getNUNOTA() + ":" + itemVO.getSEQUENCIA(), itemVO);

                    itemEntity.remove();
                }

                validaEstoque(itensNotaVO, notaVO.getTIPMOV(), true);

                ItemNotaHelpper.saveItensNotaEPI(itensNotaVO, notaVO);
            }

            TipoOperacaoVO top = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

            calcularTotalNota(notaVO.getNUNOTA(), top);

            RateioHelpper.ratearProdutoGrupoNota(notaVO.getNUNOTA());

            if (("Q-L".indexOf(notaVO.getTIPMOV()) != -1) && ("L".equals(notaVO.getSTATUSNOTA())) && ("S".equals(top.getEMITENOTA()))) {
                imprimirNota(notaVO.getNUNOTA());
            }

            return notaVO;

        } catch (Exception e) {

            MGEModelException me = (MGEModelException) SKError.registry(TSLevel.ERROR, "COM_E00425", new MGEModelException(e.getMessage()));
            me.initCause(e);
            throw me;
        }

    }

    /**
     * Creates the header entity after resolving the newest TOP version, from which DHTIPOPER and
     * TIPMOV are copied, and the newest negotiation type version. New notes start with STATUSNOTA
     * "A" and APROVADO "N"; buscaStatusNota may later change the status to "L".
     */
    private PersistentLocalEntity incluirNota(CabecalhoNotaVO notaVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderTOP = new FinderWrapper("TipoOperacao",
                "this.DHALTER = (select max(top.dhalter) from tgftop top where top.codtipoper = this.CODTIPOPER AND this.CODTIPOPER = ?)",
                new Object[]{notaVO.getCODTIPOPER()});
        Collection tops = dwfEntityFacade.findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);

        if (tops.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00426",
                    new IllegalArgumentException("TOP número " + notaVO.getCODTIPOPER() + " não encontrada na base de dados"));
        }

        TipoOperacaoVO tipoOperacaoVO = (TipoOperacaoVO) tops.iterator().next();

        notaVO.setDHTIPOPER(tipoOperacaoVO.getDHALTER());
        notaVO.setTIPMOV(tipoOperacaoVO.getTIPMOV());
        notaVO.setSTATUSNOTA("A");
        notaVO.setAPROVADO("N");

        FinderWrapper finderTPV = new FinderWrapper("TipoNegociacao",
                "this.DHALTER = (select max(tpv.dhalter) from tgftpv tpv where tpv.codtipvenda = this.CODTIPVENDA) AND this.CODTIPVENDA = ?",
                new Object[]{notaVO.getCODTIPVENDA()});
        Collection tipVendas = dwfEntityFacade.findByDynamicFinderAsVO(finderTPV);

        if (tipVendas.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00427", new IllegalStateException("Tipo de venda não encontrado"));
        }

        DynamicVO tipoVenda = (DynamicVO) tipVendas.iterator().next();
        notaVO.setDHTIPVENDA((Timestamp) tipoVenda.getProperty("DHALTER"));

        PersistentLocalEntity entity = dwfEntityFacade.createEntity("CabecalhoNota", notaVO);

        return entity;
    }

    /**
     * EPI counterpart of incluirNota, with the same lookups and errors (COM_E00428, COM_E00429).
     * It sets STATUSNOTA to "A" but leaves APROVADO at whatever value the VO already carries.
     */
    private PersistentLocalEntity incluirNotaEPI(CabecalhoNotaVO notaVO) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        FinderWrapper finderTOP = new FinderWrapper("TipoOperacao",
                "this.DHALTER = (select max(top.dhalter) from tgftop top where top.codtipoper = this.CODTIPOPER AND this.CODTIPOPER = ?)",
                new Object[]{notaVO.getCODTIPOPER()});
        Collection tops = dwfEntityFacade.findByDynamicFinderAsVO(finderTOP, TipoOperacaoVO.class);

        if (tops.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00428",
                    new IllegalArgumentException("TOP número " + notaVO.getCODTIPOPER() + " não encontrada na base de dados"));
        }

        TipoOperacaoVO tipoOperacaoVO = (TipoOperacaoVO) tops.iterator().next();

        notaVO.setDHTIPOPER(tipoOperacaoVO.getDHALTER());
        notaVO.setTIPMOV(tipoOperacaoVO.getTIPMOV());

        FinderWrapper finderTPV = new FinderWrapper("TipoNegociacao",
                "this.DHALTER = (select max(tpv.dhalter) from tgftpv tpv where tpv.codtipvenda = this.CODTIPVENDA) AND this.CODTIPVENDA = ?",
                new Object[]{notaVO.getCODTIPVENDA()});
        Collection tipVendas = dwfEntityFacade.findByDynamicFinderAsVO(finderTPV);

        if (tipVendas.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00429", new IllegalStateException("Tipo de venda não encontrado"));
        }

        DynamicVO tipoVenda = (DynamicVO) tipVendas.iterator().next();
        notaVO.setDHTIPVENDA((Timestamp) tipoVenda.getProperty("DHALTER"));
        notaVO.setSTATUSNOTA("A");

        PersistentLocalEntity entity = dwfEntityFacade.createEntity("CabecalhoNota", notaVO);

        return entity;
    }

    /**
     * Adds every property of the VO to the placeholder map as "&" + baseName + "." + lowercase
     * name; for example, DESCRPROD with base "tgfpro" becomes "&tgfpro.descrprod". An existing key
     * with the same name is replaced.
     */
    private static void insertVOProperties(DynamicVO vo, String baseName, Map vars) {
        Iterator iter = vo.iterator();
        while (iter.hasNext()) {
            VOProperty prop = (VOProperty) iter.next();
            vars.put("&" + baseName + "." + prop.getName().toLowerCase(), prop.getValue());
        }
    }

    /**
     * Builds the placeholder map for the print model. It holds header, company, seller, user,
     * carrier, result centre and partner values formatted with aplicaMascara under "&" keys, a
     * list of per-item maps under "ITENS", the totals, and finally the raw header properties. The
     * quantity and sale-value masks come from the parameters com.mascara.quantidade and
     * com.mascara.valor.venda.
     */
    private static Map resolveAmbienteImpressao(CabecalhoNotaVO notaVO) throws Exception {

        Map result = new HashMap();

        Collection itensCollection = new ArrayList();

        SimpleDateFormat SimpleDate = new SimpleDateFormat();

        DynamicVO nota = notaVO;

        SimpleDate.applyPattern("dd/MM/yyyy");

        String mascaraQuantidade = (String) MGECoreParameter.getParameter("com.mascara.quantidade");
        String mascaraValor = (String) MGECoreParameter.getParameter("com.mascara.valor.venda");

        result.put("&razsoc", aplicaMascara(notaVO.getEmpresa().getProperty("RAZAOSOCIAL"), TIPO_TEXTO, 36));
        result.put("&numnot", notaVO.getNUMNOTA());
        result.put("&sernot", aplicaMascara(notaVO.getSERIENOTA(), TIPO_TEXTO, 2));
        result.put("&tipmov", notaVO.getTIPMOV());
        result.put("&datasis", aplicaMascara(new Date(), TIPO_DATA));
        result.put("&codusu", aplicaMascara(notaVO.getCODUSU(), TIPO_INTEIRO, 0, "%rev%###"));
        result.put("&codtip", aplicaMascara(notaVO.getCODTIPVENDA(), TIPO_INTEIRO, 0, "%rev%###"));
        result.put("&tven36", aplicaMascara(((DynamicVO) notaVO.getTipoNegociacao()).getProperty("DESCRTIPVENDA"), TIPO_TEXTO, 34));

        result.put("&codven", aplicaMascara(notaVO.getCODVEND(), TIPO_INTEIRO, 0, "%rev%###"));
        result.put("&nomven", aplicaMascara(((DynamicVO) notaVO.getVendedor()).getProperty("APELIDO"), TIPO_TEXTO, 15));
        result.put("&nomusu", aplicaMascara(((DynamicVO) notaVO.getUsuario()).getProperty("NOMEUSU"), TIPO_TEXTO, 10));
        result.put("&transp", aplicaMascara(((DynamicVO) notaVO.getTransportadora()).getProperty("NOMEPARC"), TIPO_TEXTO, 10));

        result.put("&descre", aplicaMascara(notaVO.getCentroResultado().getProperty("DESCRCENCUS"), TIPO_TEXTO, 32));

        // Partner fields come through the ParceiroVO view of the related partner; the address,
        // city and neighbourhood names are read from their own related VOs.
        ParceiroVO parceiroVO = (ParceiroVO) notaVO.getParceiro().wrapInterface(ParceiroVO.class);

        result.put("&codcli", aplicaMascara(parceiroVO.getCODPARC(), TIPO_INTEIRO, 0, "%rev%######"));
        result.put("&razcli", aplicaMascara(parceiroVO.getNOMEPARC(), TIPO_TEXTO, 40));
        result.put("&razcli", aplicaMascara(parceiroVO.getNOMEPARC(), TIPO_TEXTO, 40));
        result.put("&dataneg", aplicaMascara(notaVO.getDTNEG(), TIPO_DATA));
        result.put("&dtneg", aplicaMascara(notaVO.getDTNEG(), TIPO_DATA));
        result.put("&cgccpf", aplicaMascara(parceiroVO.getCGC_CPF(), TIPO_CGCCPF));
        result.put("&endcli", aplicaMascara(((DynamicVO) parceiroVO.getEndereco()).getProperty("NOMEEND"), TIPO_TEXTO, 11));
        result.put("&cidcli", aplicaMascara(((DynamicVO) parceiroVO.getCidade()).getProperty("NOMECID"), TIPO_TEXTO, 20));
        result.put("&telcli", aplicaMascara(parceiroVO.getTELEFONE(), TIPO_FONE));
        result.put("&faxcli", aplicaMascara(parceiroVO.getFAX(), TIPO_FONE));
        result.put("&cepcli", aplicaMascara(parceiroVO.getCEP(), TIPO_CEP));
        result.put("&baicli", aplicaMascara(((DynamicVO) parceiroVO.getBairro()).getProperty("NOMEBAI"), TIPO_TEXTO, 20));
        result.put("&insest", aplicaMascara(parceiroVO.getIDENTINSCESTAD(), TIPO_INSCESTADUAL));
        result.put("&identi.", aplicaMascara(parceiroVO.getIDENTINSCESTAD(), TIPO_RG));

        // Each item gets its own map: the formatted code and description, a tax code made of
        // product origin plus CODTRIB, the unit, quantity and values, then every raw item and
        // product property under "&tgfite.*" and "&tgfpro.*".
        for (Iterator itens = notaVO.getItemNota().iterator(); itens.hasNext();) {

            ItemNotaVO itemVO = (ItemNotaVO) ((DynamicVO) itens.next()).wrapInterface(ItemNotaVO.class);

            Map resultItens = new HashMap();
            String origemProduto = (String) ((DynamicVO) itemVO.getProduto()).getProperty("ORIGPROD");
            BigDecimal codtributacao = itemVO.getCODTRIB();

            resultItens.put("&vcod01", aplicaMascara(itemVO.getCODPROD(), TIPO_INTEIRO, 0, "%rev%####-#"));
            resultItens.put("&vcd001", aplicaMascara(itemVO.getCODPROD(), TIPO_INTEIRO, 0, "%rev%#####"));
            resultItens.put("&vnom01", StringUtils.padr(((DynamicVO) itemVO.getProduto()).getProperty("DESCRPROD"), 30));
            // A null CODTRIB is formatted as zero, so the tax code always has its two-digit part.
            resultItens.put("&vcti01", origemProduto + "." + StringUtils.stringZero(codtributacao != null ? codtributacao : BigDecimalUtil.ZERO_VALUE, 2));
            resultItens.put("&vct201", origemProduto + StringUtils.stringZero(codtributacao != null ? codtributacao : BigDecimalUtil.ZERO_VALUE, 2));
            resultItens.put("&vvol01", StringUtils.padr(itemVO.getCODVOL(), 2));
            resultItens.put("&vqtm01", aplicaMascara(itemVO.getQTDNEG(), TIPO_DECIMAL, 0, mascaraQuantidade));
            resultItens.put("&vvlr01", aplicaMascara(itemVO.getVLRUNIT().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));
            resultItens.put("&vtot01", aplicaMascara(itemVO.getVLRTOT(), TIPO_DECIMAL, 0, mascaraValor));

            resultItens.put("&vcon01", aplicaMascara(itemVO.getCONTROLE(), TIPO_TEXTO, 11, null));

            resultItens.put("&vqtm01", aplicaMascara(itemVO.getQTDNEG(), TIPO_DECIMAL, 0, mascaraQuantidade));
            resultItens.put("&vqtd01", aplicaMascara(itemVO.getQTDNEG(), TIPO_DECIMAL, 0, mascaraQuantidade));

            insertVOProperties(itemVO, "tgfite", resultItens);
            insertVOProperties((DynamicVO) itemVO.getProduto(), "tgfpro", resultItens);

            itensCollection.add(resultItens);
        }

        result.put("ITENS", itensCollection);

        result.put("&tgfcab.vlrnota", aplicaMascara(notaVO.getVLRNOTA(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));

        result.put("&subtri", aplicaMascara(notaVO.getBASESUBSTIT().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));
        result.put("&vlrsub", aplicaMascara(notaVO.getVLRSUBST().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));
        result.put("&totfre", aplicaMascara(notaVO.getVLRFRETE().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));
        result.put("&totseg", aplicaMascara(notaVO.getVLRSEG().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));
        result.put("&vlripi", notaVO.getIPIEMB());
        result.put("&totnot", aplicaMascara(notaVO.getVLRNOTA().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));
        result.put("&obsno1", aplicaMascara(notaVO.getOBSERVACAO(), TIPO_TEXTO, 20, null));
        result.put("&numnot", notaVO.getNUMNOTA());
        result.put("&vlriss", aplicaMascara(notaVO.getVLRISS().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));

        result.put("&vbissN", aplicaMascara(notaVO.getBASESUBSTIT().toString(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));
        result.put("&outros", aplicaMascara(notaVO.getVLROUTROS(), TIPO_DECIMAL, 0, "#,##0.00#;(#,##0.00#)"));

        // The raw header properties are inserted last, so a property whose lowercase key matches
        // an earlier explicit entry replaces it.
        insertVOProperties(nota, "tgfcab", result);

        return result;
    }

    /**
     * Applies the stock movement first, then runs STP_CONFIRMANOTA2 on a separate wrapper session
     * with NUNOTA, the provision flag and the TOP's ATUALFIN, in that parameter order.
     */
    private void confirmaNota(BigDecimal nuNota, BigDecimal atualFin, String provisao) throws Exception {

        estoqueHelpper.atualizarEstoque(nuNota);

        JdbcWrapper jdbcWrapper = null;

        try {

            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            Connection conn = jdbcWrapper.getConnection();
            CallableStatement cstmt = conn.prepareCall("{call STP_CONFIRMANOTA2(?,?,?)}");
            cstmt.setBigDecimal(1, nuNota);
            cstmt.setString(2, provisao);
            cstmt.setBigDecimal(3, atualFin);
            cstmt.execute();

        } finally {

            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }

        }

    }

    /**
     * Loads the header entity by primary key and returns it as a CabecalhoNotaVO; a
     * FinderException and a null entity both end in COM_E00430.
     */
    private static CabecalhoNotaVO loadNotaVO(BigDecimal nuNota) throws Exception {

        PersistentLocalEntity entity = null;

        try {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);

        } catch (FinderException e) {
        }

        if (entity == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00430", new IllegalArgumentException("Nota não encontrada."));
        }

        return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
    }

    /**
     * Checks each item's stock through Stp_Valida_Estoque40, which returns the available quantity
     * and a validation code. Code "I" always fails. A shortage is checked only when the code is
     * not "N", and it throws only for code "A". With update set, the quantity the same item held
     * before the edit is added back first.
     */
    private void validaEstoque(Collection itens, String tipMov, boolean update) throws Exception {

        JdbcWrapper jdbcWrapper = null;

        try {

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            Connection conn = jdbcWrapper.getConnection();
            ItemNotaVO item;
            CallableStatement cstmt;
            for (Iterator ite = itens.iterator(); ite.hasNext();) {

                item = (ItemNotaVO) ite.next();

                cstmt = conn.prepareCall("{call Stp_Valida_Estoque40(?,?,?,?,?,?,?,?)}");

                cstmt.setBigDecimal(1, item.getCODEMP());
                cstmt.setBigDecimal(2, item.getCODLOCALORIG());

                // An empty CONTROLE is sent as a single space, and an empty or null STATUSLOTE is
                // sent as "N".
                if ("".equals(item.getCONTROLE())) {
                    cstmt.setString(3, " ");
                } else {
                    cstmt.setString(3, item.getCONTROLE());
                }

                cstmt.setBigDecimal(4, item.getCODPROD());

                cstmt.setString(5, StringUtils.getEmptyAsNull(item.asString("STATUSLOTE")) == null ? "N" : item.asString("STATUSLOTE"));

                // The SOESTOQUE flag comes from the current Jape session's transaction properties
                // and is "N" when unset.
                Object txProperty = JapeSession.getCurrentSession().getTxProperty("SOESTOQUE");

                String soEstoque = txProperty == null ? "N" : (String) txProperty;

                cstmt.setString(6, soEstoque);

                // saídas: quantidade em estoque e situação da validação
                cstmt.registerOutParameter(7, 8);
                cstmt.registerOutParameter(8, 12);

                cstmt.execute();

                BigDecimal quantEst = BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(7));

                String valEst = cstmt.getString(8);

                if ("I".equals(valEst)) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00431",
                            new IllegalStateException("Produto inativo ou inexistente na tabela de Estoque: " + item.getCODPROD()));
                }

                // The comparison uses the absolute QTDNEG, so negative quantities are checked by
                // size. Example: with 5 available, a QTDNEG of -8 is short by 3. On update, an old
                // item of 4 with the same product, control, company and local raises availability
                // to 9, and the check passes.
                if ((quantEst.doubleValue() < item.getQTDNEG().abs().doubleValue()) && (!"N".equals(valEst))) {

                    if (update) {

                        BigDecimal qtdNegAnt = zerarEstoqueAnterior(item, valEst);

                        if (qtdNegAnt != null) {
                            quantEst = quantEst.add(qtdNegAnt);
                        }

                    }

                    if ((quantEst.doubleValue() < item.getQTDNEG().abs().doubleValue()) && (!"N".equals(valEst)) && ("A".equals(valEst))) {

                        // The reserved quantity only selects the message. When its size exceeds
                        // the requested size, the stock is reported as reserved (COM_E00433);
                        // otherwise it is reported as insufficient (COM_E00432).
                        BigDecimal reserva = buscarReserva(item);

                        if (reserva.abs().doubleValue() > item.getQTDNEG().abs().doubleValue()) {
                            throw SKError.registry(TSLevel.ERROR, "COM_E00433", new IllegalStateException("O produto:" + item.getCODPROD() + " está com o estoque reservado."));
                        } else {
                            throw SKError.registry(TSLevel.ERROR, "COM_E00432", new IllegalStateException("Estoque insuficiente para o produto: " + item.getCODPROD()));
                        }
                    }

                }
            }

        } finally {

            if (jdbcWrapper != null) {
                jdbcWrapper.closeSession();
            }

        }

    }

    /**
     * Enforces the TOP numbering, carrier and item rules by throwing, then gathers the partner,
     * overdue and credit-limit results into mensagens. A credit-limit exception becomes an error
     * message, so callers see it through hasErrors rather than as an exception.
     */
    private void validacoes(CabecalhoNotaVO notaVO) throws Exception {

        TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

        // A TOP with NUMSOMAUT "S" numbers automatically and rejects a number typed in.
        // BASENUMERACAO "S" requires a number, so NUMNOTA 0 fails.
        if (("S".equals(topVO.getNUMSOMAUT())) && (notaVO.getNUMNOTA().intValue() != 0)) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00434", new IllegalStateException("Número da nota não pode ser informado."));
        }

        if (("S".equals(topVO.getBASENUMERACAO())) && (notaVO.getNUMNOTA().intValue() == 0)) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00435", new IllegalStateException("Número da nota deve ser diferente de zero."));
        }

        if (("S".equals(topVO.getEXIGETRANSP())) && (notaVO.getCODPARCTRANSP().intValue() == 0)) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00436", new IllegalStateException("A TOP exige que a transportadora seja informada."));
        }

        if (notaVO.getItemNota().isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00437", new IllegalStateException("Não é possível confirmar sem Produtos/Serviços/Matéria-Prima."));
        }

        mensagens.add(EventosHelpper.validarParceiroSemVenda(notaVO.getNUNOTA()));
        mensagens.add(EventosHelpper.validarAtraso(notaVO.getNUNOTA()));

        try {

            LimiteCreditoHelpper limiteCreditoHelpper = new LimiteCreditoHelpper();

            limiteCreditoHelpper.validarLimiteCredito(notaVO.getNUNOTA());

        } catch (Exception e) {
            mensagens.add(ValidationMessages.ERROR, e.getMessage());
        }

    }

    /**
     * Returns how much of the item's previous version may count as available again. It is null
     * when no previous item had that NUNOTA and SEQUENCIA; otherwise it is the old QTDNEG, or zero
     * when the product or control changed. For codes "A", "L" or "E", a change of company or
     * origin local also gives zero; for "S", only a change of local does. Example: an old item of
     * 4 units that was moved to another local returns 0.
     */
    private BigDecimal zerarEstoqueAnterior(ItemNotaVO itemVO, String valEst) throws Exception {

        ItemNotaVO itemAnterior = (ItemNotaVO) itensNotaAnterior.get(itemVO.getNUNOTA() + ":" + itemVO.getSEQUENCIA());

        BigDecimal result = null;

        if (itemAnterior != null) {

            result = itemAnterior.getQTDNEG();

            if ((itemAnterior.getCODPROD().intValue() == itemVO.getCODPROD().intValue()) && (itemAnterior.getCONTROLE().equals(itemVO.getCONTROLE()))) {

                if ("A-L-E".indexOf(valEst) > -1) {

                    if ((itemAnterior.getCODEMP().intValue() != itemVO.getCODEMP().intValue())
                            || (itemAnterior.getCODLOCALORIG().intValue() != itemVO.getCODLOCALORIG().intValue())) {

                        result = BigDecimalUtil.ZERO_VALUE;
                    }

                } else {

                    if (("S".equals(valEst)) && (itemAnterior.getCODLOCALORIG().intValue() != itemVO.getCODLOCALORIG().intValue())) {
                        result = BigDecimalUtil.ZERO_VALUE;
                    }

                }

            } else {
                result = BigDecimalUtil.ZERO_VALUE;
            }

        }

        return result;
    }
}
