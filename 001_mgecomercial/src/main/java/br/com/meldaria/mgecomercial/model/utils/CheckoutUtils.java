/*
 * Supplies the cash-register helpers for checkout. Lookup methods read the company's financial
 * record, the current user and user parameters to resolve bank posting codes, operation-type (TOP)
 * records and the user's cash account, and each rejects a missing or zero setting by registering a
 * coded error. The TOP lookups all run one query that picks the row with the latest DHALTER for a
 * code. Two builders turn a cash movement or a closing conference into plain text sized for a
 * 42-column non-fiscal printer, using the shared date pattern and two padding helpers.
 */
package br.com.meldaria.mgecomercial.model.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

public class CheckoutUtils {
    /**
     * One formatter is shared by every method, and each use formats through a clone, because
     * SimpleDateFormat keeps mutable state and concurrent calls on the same instance could corrupt
     * each other's output.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Chooses which company column getCodLancBancario reads: RECEBIMENTO maps to CODLANCBCOREC and
     * any other value to CODLANCBCOPAG.
     */
    public enum TipoLancamento {
        RECEBIMENTO, PAGAMENTO;
    }

    /**
     * Each movement carries a numeric code (1, 2 or 3) that toEnum maps back to the constant.
     */
    public enum TipoMovimentoCaixa {
        SANGRIA(1), SUPRIMENTO(2), DESPESA(3);

        int value;

        public int getValue() {
            return this.value;
        }

        private TipoMovimentoCaixa(int value) {
            this.value = value;
        }

        /**
         * Linear search over the three constants; a code with no match, such as 0 or 4, yields
         * null rather than an exception, so callers must check the result.
         */
        public static TipoMovimentoCaixa toEnum(int value) {
            for (TipoMovimentoCaixa object : values()) {
                if (object.getValue() == value) {
                    return object;
                }
            }
            return null;
        }
    }

    /**
     * Mutable carrier for the values of a bank movement; it does no validation and every field
     * starts as null until set.
     */
    public static class MovimentoBancarioParams {
        private BigDecimal codLancamento;
        private BigDecimal recDesp;
        private BigDecimal valor;
        private BigDecimal numDoc;
        private BigDecimal codConta;
        private BigDecimal codEmp;
        private BigDecimal numTransf;
        private String historico;
        private Timestamp dtMovimento;
        private String origem;
        private DynamicVO tipoOperacao;

        public BigDecimal getCodLancamento() {
            return codLancamento;
        }

        public void setCodLancamento(BigDecimal codLancamento) {
            this.codLancamento = codLancamento;
        }

        public BigDecimal getRecDesp() {
            return recDesp;
        }

        public void setRecDesp(BigDecimal recDesp) {
            this.recDesp = recDesp;
        }

        public BigDecimal getValor() {
            return valor;
        }

        public void setValor(BigDecimal valor) {
            this.valor = valor;
        }

        public BigDecimal getNumDoc() {
            return numDoc;
        }

        public void setNumDoc(BigDecimal numDoc) {
            this.numDoc = numDoc;
        }

        public BigDecimal getCodConta() {
            return codConta;
        }

        public void setCodConta(BigDecimal codConta) {
            this.codConta = codConta;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public String getHistorico() {
            return historico;
        }

        public void setHistorico(String historico) {
            this.historico = historico;
        }

        public BigDecimal getNumTransf() {
            return numTransf;
        }

        public void setNumTransf(BigDecimal numTransf) {
            this.numTransf = numTransf;
        }

        public Timestamp getDtMovimento() {
            return dtMovimento;
        }

        public void setDtMovimento(Timestamp dtMovimento) {
            this.dtMovimento = dtMovimento;
        }

        public String getOrigem() {
            return origem;
        }

        public void setOrigem(String origem) {
            this.origem = origem;
        }

        public DynamicVO getTipoOperacao() {
            return tipoOperacao;
        }

        public void setTipoOperacao(DynamicVO tipoOperacao) {
            this.tipoOperacao = tipoOperacao;
        }
    }

    /**
     * Mutable carrier for the values of a financial movement, including two operation-type records
     * held as DynamicVO; nothing here checks or defaults the fields.
     */
    public static class MovimentoFinanceiroParams {
        private DynamicVO codTipOper;
        private BigDecimal codEmp;
        private String desdobr;
        private BigDecimal recDesp;
        private BigDecimal vlr;
        private BigDecimal codNat;
        private BigDecimal codParc;
        private BigDecimal codCTabCoInt;
        private BigDecimal numnota;
        private String origem;
        private BigDecimal codUsu;
        private BigDecimal codTipTit;
        private String historico;
        private BigDecimal nuBco;
        private DynamicVO codTipOperBaixa;

        public DynamicVO getCodTipOper() {
            return codTipOper;
        }

        public void setCodTipOper(DynamicVO codTipOper) {
            this.codTipOper = codTipOper;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public String getDesdobr() {
            return desdobr;
        }

        public void setDesdobr(String desdobr) {
            this.desdobr = desdobr;
        }

        public BigDecimal getRecDesp() {
            return recDesp;
        }

        public void setRecDesp(BigDecimal recDesp) {
            this.recDesp = recDesp;
        }

        public BigDecimal getVlr() {
            return vlr;
        }

        public void setVlr(BigDecimal vlr) {
            this.vlr = vlr;
        }

        public BigDecimal getCodNat() {
            return codNat;
        }

        public void setCodNat(BigDecimal codNat) {
            this.codNat = codNat;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        public BigDecimal getCodCTabCoInt() {
            return codCTabCoInt;
        }

        public void setCodCTabCoInt(BigDecimal codCTabCoInt) {
            this.codCTabCoInt = codCTabCoInt;
        }

        public BigDecimal getNumnota() {
            return numnota;
        }

        public void setNumnota(BigDecimal numnota) {
            this.numnota = numnota;
        }

        public String getOrigem() {
            return origem;
        }

        public void setOrigem(String origem) {
            this.origem = origem;
        }

        public BigDecimal getCodUsu() {
            return codUsu;
        }

        public void setCodUsu(BigDecimal codUsu) {
            this.codUsu = codUsu;
        }

        public BigDecimal getCodTipTit() {
            return codTipTit;
        }

        public void setCodTipTit(BigDecimal codTipTit) {
            this.codTipTit = codTipTit;
        }

        public String getHistorico() {
            return historico;
        }

        public void setHistorico(String historico) {
            this.historico = historico;
        }

        public BigDecimal getNuBco() {
            return nuBco;
        }

        public void setNuBco(BigDecimal nuBco) {
            this.nuBco = nuBco;
        }

        public DynamicVO getCodTipOperBaixa() {
            return codTipOperBaixa;
        }

        public void setCodTipOperBaixa(DynamicVO codTipOperBaixa) {
            this.codTipOperBaixa = codTipOperBaixa;
        }
    }

    /*
     * Retorna dados da empresa
     */
    public static DynamicVO getDadosEmpresa(EntityFacade dwfEntityFacade, BigDecimal codEmp) throws Exception {
        // Every company-level lookup below starts here, loading the EmpresaFinanceiro record whose
        // primary key is codEmp.
        return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
    }

    /*
     * Recupera as informacoes do caixa do operador
     */
    public static DynamicVO getCaixaAberto(BigDecimal codUsu) throws Exception {
        // A null result means the user has no open cash register, and this is turned into the
        // coded error so callers always receive a non-null record.
        DynamicVO caixaVO = CaixaHelper.getVOCaixaAberto(codUsu);
        if (caixaVO == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00853", new MGEModelException("Nï¿½o existe caixa aberto para o usuï¿½rio " + codUsu.toPlainString()));
        }
        return caixaVO;
    }

    /*
     * Recupera a empresa setada do usuário
     */
    public static BigDecimal getEmpresaUsuario() {
        // A user with no company set gets zero instead of null, which the company lookups below
        // reject through their codEmp > 0 check.
        BigDecimal codEmp = AuthenticationInfo.getCurrent().getUsuVO().getCODEMP();
        if (codEmp == null) {
            codEmp = BigDecimal.ZERO;
        }
        return codEmp;
    }

    /*
     * Recupera o código do lançamento bancário definido nas configurações da empresa
     */
    public static BigDecimal getCodLancBancario(EntityFacade dwfEntityFacade, BigDecimal codEmp, TipoLancamento tipo) throws MGEModelException {
        // codEmp must not be null, since compareTo is called on it outside the try; a zero or
        // negative company or a null type skips straight to the final error.
        if ((codEmp.compareTo(BigDecimal.ZERO) > 0) && (tipo != null)) {
            String field = "";
            try {
                DynamicVO empresaVO = getDadosEmpresa(dwfEntityFacade, codEmp);
                if (tipo.equals(TipoLancamento.RECEBIMENTO)) {
                    field = "CODLANCBCOREC";
                } else {
                    field = "CODLANCBCOPAG";
                }
                // A missing column value reads as zero, so an unset preference and a stored zero
                // are both rejected by the next check.
                BigDecimal codLanc = empresaVO.asBigDecimalOrZero(field);
                if (codLanc.compareTo(BigDecimal.ZERO) <= 0) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00854", new MGEModelException("O lanï¿½amento bancï¿½rio para " + tipo.name().toLowerCase() + " nï¿½o foi definido. Verifique nas preferï¿½ncias da empresa!"));
                }
                return codLanc;
            } catch (Exception e) {
                // The registry error raised just above is also caught here, so every failure in
                // the block, whether from the load or from the missing setting, goes through
                // MGEModelException.throwMe.
                MGEModelException.throwMe(e);
            }
        }
        // Reached when the guard fails, or when the catch block ends without throwing, so the
        // method never returns a code that was not positive.
        throw SKError.registry(TSLevel.ERROR, "COM_E00855", new MGEModelException("Informe a empresa e o tipo de lanï¿½amento!"));
    }

    /*
     * Recupera a TOP para despesa definida nas configurações da empresa
     */
    public static DynamicVO getTopDespesa(EntityFacade dwfEntityFacade, BigDecimal codEmp) throws MGEModelException {
        // Same shape as getCodLancBancario but reads the TOPDESPESA column; codEmp must be
        // non-null and positive.
        if ((codEmp.compareTo(BigDecimal.ZERO) > 0)) {
            String field = "TOPDESPESA";
            try {
                DynamicVO empresaVO = getDadosEmpresa(dwfEntityFacade, codEmp);
                BigDecimal topDespesa = empresaVO.asBigDecimalOrZero(field);
                if (topDespesa.compareTo(BigDecimal.ZERO) <= 0) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00856", new MGEModelException("O tipo da operaÃ§Ã£o (TOP) para despesa nÃ£o foi definido. Verifique nas preferÃªncias da empresa!"));
                }
                JapeWrapper topDAO = JapeFactory.dao("TipoOperacao");
                // The subquery picks the newest DHALTER for the code, so the outer match returns
                // the latest version of that operation type; the code is bound twice because the
                // text has two placeholders.
                return topDAO.findOne("CODTIPOPER = ? AND DHALTER = ("
                        + "SELECT MAX(TPO.DHALTER)" + " FROM TGFTOP TPO"
                        + " WHERE TPO.CODTIPOPER = ?)", new Object[]{topDespesa, topDespesa});
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            }
        }
        throw SKError.registry(TSLevel.ERROR, "COM_E00857", new MGEModelException("Informe a empresa e o tipo de lanï¿½amento!"));
    }

    /*
     * Recupera a TOP para sangria/suprimento definida nas configurações da empresa
     */
    public static DynamicVO getTOPSangriaSuprimento(EntityFacade dwfEntityFacade, BigDecimal codEmp) throws MGEModelException {
        // codEmp must be non-null and positive, otherwise the "inform the company" error at the
        // end is raised.
        if ((codEmp.compareTo(BigDecimal.ZERO) > 0)) {
            try {
                DynamicVO empresaVO = getDadosEmpresa(dwfEntityFacade, codEmp);
                // TOPSANGSUPRI holds one operation type used for both withdrawals and top-ups; it
                // is resolved to its latest version exactly as in getTopDespesa.
                BigDecimal codTipOper = empresaVO.asBigDecimalOrZero("TOPSANGSUPRI");
                if (codTipOper.compareTo(BigDecimal.ZERO) <= 0) {
                    throw SKError.registry(TSLevel.ERROR, "COM_E00858", new MGEModelException("A TOP para sangria/suprimento nï¿½o foi definida. Verifique nas preferï¿½ncias da empresa!"));
                }
                JapeWrapper topDAO = JapeFactory.dao("TipoOperacao");
                return topDAO.findOne("CODTIPOPER = ? AND DHALTER = ("
                        + "SELECT MAX(TPO.DHALTER)" + " FROM TGFTOP TPO"
                        + " WHERE TPO.CODTIPOPER = ?)", new Object[]{codTipOper, codTipOper});
            } catch (Exception e) {
                MGEModelException.throwMe(e);
            }
        }
        throw SKError.registry(TSLevel.ERROR, "COM_E00696", new MGEModelException("Informe a empresa!"));
    }

    /*
     * Recupera a conta configurada para sangria/suprimento nas preferências do usuário
     */
    public static BigDecimal getContaSangriaSuprimentoUsuario(BigDecimal codUsuario) throws Exception {
        // Starts at zero so that both a failed parameter read and an unset parameter end in the
        // same "not configured" error.
        BigDecimal contaUsuario = BigDecimal.ZERO;
        try {
            // The per-user parameter is read with the user code as an int, and a null value is
            // turned into zero.
            contaUsuario = BigDecimalUtil.getValueOrZero(
                    (BigDecimal) MGECoreParameter.getParameter("com.conta.sangria.suprimento", codUsuario.intValue()));
        } catch (Exception e) {
            // Any failure while reading the parameter is swallowed here and reported below as a
            // missing configuration.
            contaUsuario = BigDecimal.ZERO;
        }
        // The check compares the integer part only, so for example a value of 0.5 reads as 0 and
        // is rejected.
        if (contaUsuario.intValue() == 0) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00859", new MGEModelException(
                    "A conta para sangria/suprimento do usuï¿½rio " + codUsuario.toPlainString()
                            + " nï¿½o foi configurada. Verifique!"));
        } else {
            return contaUsuario;
        }
    }

    /*
     * Recupera a TOP para baixa de despesa configurada no perfil do usuário
     */
    public static DynamicVO getTOPBaixaDespesaUsuario(EntityFacade dwfEntityFacade) throws MGEModelException {
        try {
            // Reads the setting from the authenticated user's record, not from a user passed in,
            // so the result depends on who is logged in.
            BigDecimal codTopBaixaDespesa = AuthenticationInfo.getCurrent().getUsuVO().getTOPBAIXADESPESA();
            // Null and non-positive codes both count as unset, and the registry error is caught
            // below like any other failure.
            if ((codTopBaixaDespesa == null) || (codTopBaixaDespesa.compareTo(BigDecimal.ZERO) <= 0)) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00860", new MGEModelException(
                        "O Tipo Operacao Baixa Despesa não foi definida para o usuario " + AuthenticationInfo
                                .getCurrent().getUserID() + ". Verifique no cadastro de usuarios!"));
            }
            JapeWrapper topDAO = JapeFactory.dao("TipoOperacao");
            // Returns the latest DHALTER version of the operation type, by the same query the
            // company-level TOP lookups use.
            return topDAO.findOne("CODTIPOPER = ? AND DHALTER = ("
                    + "SELECT MAX(TPO.DHALTER)" + " FROM TGFTOP TPO"
                    + " WHERE TPO.CODTIPOPER = ?)", new Object[]{codTopBaixaDespesa, codTopBaixaDespesa});
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            // Reached only if throwMe returns without throwing; it gives the catch block the exit
            // the method signature needs.
            throw SKError.registry(TSLevel.ERROR, "COM_E00699", new MGEModelException("Falha ao buscar a TOP de Baixa de Despesa!"));
        }
    }

    /*
     * Monta o comprovante de sangria/suprimento que é impresso na não fiscal
     */
    public static String buildComprovanteSanSup(DynamicVO empVO, BigDecimal valor, TipoMovimentoCaixa tipMov, String historico, DynamicVO caixaVO) throws Exception {
        // Fixed printer width in characters; centralizar pads against it.
        int colunas = 42;
        String tipo = "";
        String preposicao = "";
        // tipMov must not be null because equals is called on it; DESPESA is printed as a
        // withdrawal for an expense and takes the same preposition as SANGRIA.
        if (tipMov.equals(TipoMovimentoCaixa.SANGRIA)) {
            tipo = "Sangria";
            preposicao = "da";
        } else if (tipMov.equals(TipoMovimentoCaixa.SUPRIMENTO)) {
            tipo = "Suprimento";
            preposicao = "do";
        } else if (tipMov.equals(TipoMovimentoCaixa.DESPESA)) {
            tipo = "Sangria para despesa";
            preposicao = "da";
        }
        StringBuilder str = new StringBuilder();
        String titulo = tipo + " de caixa\n\n";
        // The two trailing newlines count toward the centring width: "Sangria de caixa\n\n" is 18
        // characters, so (42 - 18) / 2 = 12 spaces are put before it.
        str.append(centralizar(titulo, colunas));
        str.append("Empresa: " + empVO.asBigDecimal("CODEMP").toString() + " - " + empVO.asString("NOMEFANTASIA") + "\n");
        BigDecimal codOperador = caixaVO.asBigDecimal("CODUSU");
        // The operator's name is loaded from the Usuario entity keyed by the register's CODUSU, so
        // the receipt names the register owner rather than the logged-in user.
        UsuarioVO usuVO = (UsuarioVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario",
                codOperador, UsuarioVO.class);
        str.append("Operador: " + caixaVO.asBigDecimal("CODUSU").toString() + " - " + usuVO.getNOMEUSU() + "\n");
        // The opening time comes from the register record and the printed date/time below comes
        // from the system clock at build time.
        str.append("Abertura do caixa: " + ((SimpleDateFormat) dateFormat.clone()).format(caixaVO.asTimestamp("DTABERTURA")) + "\n\n");
        String detalhes = "Detalhes " + preposicao + " " + tipo + "\n\n";
        str.append(centralizar(detalhes, colunas));
        str.append("Data/hora: " + ((SimpleDateFormat) dateFormat.clone()).format(new Timestamp(System.currentTimeMillis())) + "\n");
        // The history line is left out when the text is null or empty.
        if ((historico != null) && (historico.length() > 0)) {
            str.append("HistÃ³rico: " + historico + "\n");
        }
        // The value is printed with two decimal places, and the four newlines leave room before
        // the signature line.
        str.append("Valor: R$" + BigDecimalUtil.formatCurrency(valor, 2) + "\n\n\n\n");
        // The trailing blank lines feed paper past the signature so the receipt can be torn off.
        str.append(centralizar("Assinatura: _____________________________\n", colunas));
        str.append("\n\n\n\n\n");
        return str.toString();
    }

    /**
     * Left-pads only; nothing is added on the right, so lines are not padded out to the full
     * width.
     */
    private static String centralizar(String str, int col) {
        int len = str.length();
        // Integer division drops the odd space: a 21-character string in 42 columns gets (42 - 21)
        // / 2 = 10 spaces.
        int numEspacos = (col - len) / 2;
        // A string of 41 or more characters gets zero or fewer spaces and is returned unchanged,
        // with no truncation.
        if (numEspacos <= 0) {
            return str;
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < numEspacos; i++) {
                stringBuilder.append(" ");
            }
            stringBuilder.append(str);
            return stringBuilder.toString();
        }
    }

    /*
     * Monta o comprovante de fechamento que é impresso na não fiscal
     */
    public static String buildComprovanteFechamento(DynamicVO empVO, Element params, DynamicVO caixaVO) throws Exception {
        // Most lines are laid out as a 21-column label aligned right followed by a 21-column value
        // aligned left, so each fills the 42-column width.
        int colunas = 42;
        StringBuilder str = new StringBuilder();
        String texto = "";
        // Only the exact value "Y" after trimming turns on manager mode; in manager mode the
        // amounts are printed, and otherwise they are replaced by an asterisk.
        boolean isGerente = StringUtils.trim(XMLUtils.getAttributeAsString(params, "ISGERENTE")).equals("Y");
        String titulo = "Conferï¿½ncia de Caixa ";
        str.append(centralizar(titulo + "\n", colunas));
        texto = StringUtils.repeat("=", colunas);
        str.append(texto + "\n\n");
        // fitStringOnLength truncates values that are too long, so a long company or operator name
        // is cut to 21 characters.
        titulo = fitStringOnLength("Empresa:", 21, 1);
        texto = fitStringOnLength(
                empVO.asBigDecimal("CODEMP").toString() + " - " + empVO.asString("NOMEFANTASIA"), 21, -1);
        titulo += texto;
        str.append(titulo + "\n\n");
        titulo = fitStringOnLength("CAIXA:", 21, 1);
        texto = fitStringOnLength(StringUtils.trim(XMLUtils.getAttributeAsString(params, "NUCAIXA")), 21, -1);
        titulo += texto;
        str.append(titulo + "\n\n");
        BigDecimal codOperador = caixaVO.asBigDecimal("CODUSU");
        UsuarioVO usuVO = (UsuarioVO) EntityFacadeFactory.getDWFFacade()
                .findEntityByPrimaryKeyAsVO("Usuario", codOperador, UsuarioVO.class);
        titulo = fitStringOnLength("Operador:", 21, 1);
        texto = fitStringOnLength(caixaVO.asBigDecimal("CODUSU").toString() + " - " + usuVO.getNOMEUSU(), 21,
                -1);
        titulo += texto;
        str.append(titulo + "\n\n");
        titulo = fitStringOnLength("Dt. de Abertura:", 21, 1);
        texto = fitStringOnLength(((SimpleDateFormat) dateFormat.clone()).format(caixaVO.asTimestamp("DTABERTURA")), 21, -1);
        titulo += texto;
        str.append(titulo + "\n\n");
        titulo = fitStringOnLength("Dt. de Fechamento:", 21, 1);
        texto = fitStringOnLength(((SimpleDateFormat) dateFormat.clone()).format(caixaVO.asTimestamp("DTFECHAMENTO")), 21, -1);
        titulo += texto;
        str.append(titulo + "\n\n");
        // The summary rows use a 22-column label and a 10-column centred amount; the trailing
        // space in "Saldo inicial: " is removed by the trim inside fitStringOnLength.
        if (isGerente) {
            titulo = fitStringOnLength("Saldo inicial: ", 22, 1);
            // Rounds HALF_EVEN to two places, formats with "%.2f" and swaps the point for a comma:
            // 1234.565 becomes 1234.56 and prints as "1234,56".
            texto = fitStringOnLength(String.format("%.2f",
                    XMLUtils.getAttributeAsBigDecimalOrZero(params, "SALDOINICIAL").setScale(2, RoundingMode.HALF_EVEN)
                            .doubleValue()).replace(".", ","), 10, 0);
            titulo += texto;
        } else {
            // A non-manager sees the label with an asterisk and no amount, so the line is only the
            // 22-column label.
            titulo = fitStringOnLength("Saldo inicial: *", 22, 1);
        }
        str.append(titulo + "\n");
        if (isGerente) {
            titulo = fitStringOnLength("Sangria: ", 22, 1);
            texto = fitStringOnLength(String.format("%.2f",
                    XMLUtils.getAttributeAsBigDecimalOrZero(params, "SANGRIA").setScale(2, RoundingMode.HALF_EVEN)
                            .doubleValue()).replace(".", ","), 10, 0);
            titulo += texto;
        } else {
            titulo = fitStringOnLength("Sangria: *", 22, 1);
        }
        str.append(titulo + "\n");
        if (isGerente) {
            titulo = fitStringOnLength("Suprimento: ", 22, 1);
            texto = fitStringOnLength(String.format("%.2f",
                            XMLUtils.getAttributeAsBigDecimalOrZero(params, "SUPRIMENTO").setScale(2, RoundingMode.HALF_EVEN)
                                    .doubleValue())
                    .replace(".", ","), 10, 0);
            titulo += texto;
        } else {
            titulo = fitStringOnLength("Suprimento: *", 22, 1);
        }
        str.append(titulo + "\n");
        texto = StringUtils.repeat("=", colunas);
        str.append(texto + "\n\n");
        // The header puts "Informado" in a 10-column centred cell and "Calculado" in an 11-column
        // cell after 21 blank columns, lining up with the item rows below.
        titulo = fitStringOnLength("", 21, 1);
        texto = fitStringOnLength("Informado", 10, 0);
        texto += fitStringOnLength("Calculado", 11, 0);
        titulo += texto;
        str.append(titulo + "\n");
        // Each child element of params becomes one row, with DESCRICAO as the label, VALOR as the
        // entered amount and CALCULADO as the computed one.
        Iterator<Element> it = params.getChildren().iterator();
        while (it.hasNext()) {
            Element itemElem = it.next();
            // Labels get a colon appended before trimming and are right-aligned in 21 columns, so
            // a description longer than 20 characters is cut.
            if (itemElem != null) {
                titulo =
                        fitStringOnLength(StringUtils.trim(XMLUtils.getAttributeAsString(itemElem, "DESCRICAO") + ":"), 21, 1);
                texto = fitStringOnLength(String.format("%.2f",
                                XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "VALOR").setScale(2,
                                                RoundingMode.HALF_EVEN)
                                        .doubleValue())
                        .replace(".", ","), 10, 0);
                // The computed column is shown only to managers; other users get an asterisk
                // centred in the same 11 columns so the rows keep their width.
                if (isGerente) {
                    texto += fitStringOnLength(String.format("%.2f",
                                    XMLUtils.getAttributeAsBigDecimalOrZero(itemElem, "CALCULADO").setScale(2,
                                                    RoundingMode.HALF_EVEN)
                                            .doubleValue())
                            .replace(".", ","), 11, 0);
                } else {
                    texto += fitStringOnLength("*", 11, 0);
                }
                titulo += texto;
                str.append(titulo + "\n");
            }
        }
        // The totals row reads TOTAL and TOTCALC from the root params element and follows the same
        // column layout and manager rule as the item rows.
        titulo = fitStringOnLength("TOTAIS:", 21, 1);
        texto = fitStringOnLength(String.format("%.2f",
                        XMLUtils.getAttributeAsBigDecimalOrZero(params, "TOTAL").setScale(2,
                                        RoundingMode.HALF_EVEN)
                                .doubleValue())
                .replace(".", ","), 10, 0);
        if (isGerente) {
            texto += fitStringOnLength(String.format("%.2f",
                            XMLUtils.getAttributeAsBigDecimalOrZero(params, "TOTCALC").setScale(2,
                                            RoundingMode.HALF_EVEN)
                                    .doubleValue())
                    .replace(".", ","), 11, 0);
        } else {
            texto += fitStringOnLength("*", 11, 0);
        }
        titulo += texto;
        str.append(titulo + "\n\n\n");
        str.append(centralizar("Assinatura: _____________________________\n", colunas));
        str.append("\n\n\n\n\n");
        return str.toString();
    }

    /**
     * base must be non-null. It is trimmed first, then cut to maxLength from the left, or padded:
     * -1 aligns left, 0 centres and 1 aligns right; any other alignment adds no padding, so the
     * result stays shorter than maxLength.
     */
    private static String fitStringOnLength(String base, int maxLength, int aligment) {
        base = base.trim();
        // Truncation keeps the leading characters, so "1 - EMPRESA MATRIZ LTDA" (23 characters) in
        // 21 columns loses its last two characters.
        if (base.length() > maxLength) {
            return base.substring(0, maxLength);
        } else {
            int difference = maxLength - base.length();
            int leftSpaces = 0;
            int rightSpaces = 0;
            if (aligment == -1) {
                leftSpaces = 0;
                rightSpaces = difference;
            } else if (aligment == 0) {
                leftSpaces = difference / 2;
                // When the difference is odd the extra space goes on the right: "1234,56" (7
                // characters) in 10 columns gets 1 space on the left and 2 on the right.
                rightSpaces = (difference / 2) + (difference % 2 == 1 ? 1 : 0);
            } else if (aligment == 1) {
                leftSpaces = difference;
                rightSpaces = 0;
            }
            StringBuilder sb = new StringBuilder();
            while (leftSpaces > 0) {
                sb.append(" ");
                leftSpaces--;
            }
            sb.append(base);
            while (rightSpaces > 0) {
                sb.append(" ");
                rightSpaces--;
            }
            return sb.toString();
        }
    }
}
