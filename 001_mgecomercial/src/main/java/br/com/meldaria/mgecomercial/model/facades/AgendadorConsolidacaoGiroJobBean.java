/*
 * Consolidates item movement into TGFGIR1 for each due schedule of type MAT, then ranks each day's
 * rows into A, B or C curves by quantity and by value. onSchedule drives the run: it finds due
 * schedules, checks for duplicate costs, optionally rebuilds last purchase/sale data and computes
 * one date interval. For each schedule it builds a query from the queGiro.sql template through
 * prepareQueryIte and buildGiroFilter, and runs it window by window (a day or a week), zeroing
 * each touched date and upserting rows through batched insert and update statements. calculaCurva
 * then ranks the rows of each touched date. Each schedule's next run is committed in its own
 * transaction; any failure marks every loaded schedule as failed and rethrows, and the
 * consolidation lock and JDBC session are released in the outer finally.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.analisegiro.ConsolidacaoUltimaCompraVenda;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.mgecomercial.model.utils.MatrizLocker;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.TimeUtils.OnlyDate;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

import static br.com.meldaria.modelcore.comercial.ComercialUtils.trimControleEstoque;
import static com.meldaria.util.BigDecimalUtil.getValue;
import static com.meldaria.util.BigDecimalUtil.getValueOrZero;
import static com.meldaria.util.StringUtils.getNullAsEmpty;
import static com.meldaria.util.StringUtils.isEmpty;
import static com.meldaria.util.TimeUtils.buildTimestamp;
import static com.meldaria.util.TimeUtils.clearTime;
import static com.meldaria.util.TimeUtils.formataDDMMYYYY;
import static com.meldaria.util.TimeUtils.formataDDMMYYYYHHMMSS;
import static com.meldaria.util.TimeUtils.getDifferenceInMinutes;
import static com.meldaria.util.TimeUtils.getNow;
import static com.meldaria.util.TimeUtils.milisegundos2HHmmssSSS;

/**
 * Session bean whose only working entry point is onSchedule; the other methods are helpers or
 * container callbacks, and the static fields are shared by all instances.
 */
public class AgendadorConsolidacaoGiroJobBean implements SessionBean {


    /**
     * Context handed in by the container through setSessionContext; nothing else in the class
     * reads it.
     */
    private SessionContext ctx;

    /**
     * 64 significant digits with half-up rounding, used by calculaCurva when dividing an
     * accumulated amount by the day total; BigDecimal.divide without a context would throw for a
     * non-terminating quotient such as 1/3.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Gates the timed log overload; onSchedule overwrites it from parameter
     * mgecom.log.consolidacao.giro on each run, and because it is static the value is shared by
     * all bean instances.
     */
    private static boolean LOG = false;
    /**
     * Date-time and date-only formats used by the timed log and by the duplicate cost message.
     */
    private static final SimpleDateFormat SDFH = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private static final SimpleDateFormat SDF = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Per-schedule settings read from a task record and its XML configuration, plus the period
     * start that the run reports back; there is one instance per due schedule, and it is kept
     * until the run ends so that a failure can be recorded on it.
     */
    private static class AgendamentoGiroConfig {
        /**
         * Value of TIPOAGE matched by the finder in onSchedule; agendarProximaExecucao and
         * salvarErroAgendamentoTarefa use the same literal in the task key.
         */
        public static final String TIPO_AGENDAMENTO = "MAT";
        public static final String DIARIO = "D";
        public static final String SEMANAL = "S";
        public static final String MENSAL = "M";
        /**
         * Both reprocessing constants are compared only with periodoReproSelec in buildGiroFilter,
         * and only the "D" value is tested, so anything else, null included, selects
         * previous-month mode.
         */
        public static final String PERIODO_REPRO_CONSOL_MES_ANTERIOR = "M";
        public static final String PERIODO_REPRO_CONSOL_QTD_DIAS = "D";
        // chave
        private BigDecimal nuAgendamento;
        /**
         * Together with nuAgendamento and the fixed type "MAT", forms the primary key used to
         * reload the task record when results are written.
         */
        private BigDecimal sequencia;

        // Periodo de agrupamento
        private BigDecimal qtdPerGiro;
        /**
         * Start of the period reported in the INFO JSON; buildGiroFilter sets it, or onSchedule
         * sets it to the start date of the computed interval when no filter applies.
         */
        private Timestamp initPeriodo;
        /**
         * Holds the XML attribute tipoPeriodo; only the daily test changes behaviour, in
         * onSchedule and prepareQueryIte.
         */
        private String tipoAgrupamentoPeriodo;
        /**
         * These three flags decide whether company, origin location and stock control are real
         * columns of the query or are replaced by constants.
         */
        private boolean considerarEmpresa;
        private boolean considerarLocal;
        private boolean considerarControle;
        /**
         * Reprocessing mode for the default filter: "D" goes back qtdDiasRetro days, and any other
         * value goes back to the start of the previous month.
         */
        private String periodoReproSelec;
        private int qtdDiasRetro;
        /**
         * Raw user filter text with label tokens and date placeholders; buildGiroFilter translates
         * it to SQL.
         */
        private String filtro;


        /**
         * Loading happens in the constructor, so a malformed configuration fails while onSchedule
         * is collecting schedules, before any consolidation starts.
         */
        public AgendamentoGiroConfig(DynamicVO vo) throws Exception {
            carregar(vo);
        }

        public boolean isDiario() {
            return AgendamentoGiroConfig.DIARIO.equals(tipoAgrupamentoPeriodo);
        }

        public boolean isSemanal() {
            return AgendamentoGiroConfig.SEMANAL.equals(tipoAgrupamentoPeriodo);
        }

        public boolean isMensal() {
            return AgendamentoGiroConfig.MENSAL.equals(tipoAgrupamentoPeriodo);
        }

        public String getFiltro() {
            return filtro;
        }

        public String getPeriodoReproSelec() {
            return periodoReproSelec;
        }

        public void setPeriodoReproSelec(String periodoReproSelec) {
            this.periodoReproSelec = periodoReproSelec;
        }

        public int getQtdDiasRetro() {
            return qtdDiasRetro;
        }

        public void setQtdDiasRetro(int qtdDiasRetro) {
            this.qtdDiasRetro = qtdDiasRetro;
        }

        public BigDecimal getQtdPerGiro() {
            return qtdPerGiro;
        }

        public void setQtdPerGiro(BigDecimal qtdPerGiro) {
            this.qtdPerGiro = qtdPerGiro;
        }

        public Timestamp getInitPeriodo() {
            return initPeriodo;
        }

        public void setInitPeriodo(Timestamp initPeriodo) {
            this.initPeriodo = initPeriodo;
        }


        /**
         * Without a configuration element only the key is set: qtdPerGiro stays null (read as
         * zero, so no curves), the flags stay false and the filter stays null, which makes
         * temFiltro false.
         */
        public void carregar(DynamicVO vo) throws Exception {
            nuAgendamento = vo.asBigDecimal("NUAGENDAMENTO");
            sequencia = vo.asBigDecimal("SEQUENCIA");

            Element configAgendamento = AgendamentoTarefaHelper.getConfigAgendamento(vo);
            if (configAgendamento != null) {
                // A missing qtdPeriodos becomes zero rather than null.
                qtdPerGiro = XMLUtils.getAttributeAsBigDecimalOrZero(configAgendamento, "qtdPeriodos");
                tipoAgrupamentoPeriodo = XMLUtils.getAttributeAsString(configAgendamento, "tipoPeriodo");
                considerarEmpresa = "S".equals(XMLUtils.getAttributeAsString(configAgendamento, "considerarEmpresa"));
                considerarLocal = "S".equals(XMLUtils.getAttributeAsString(configAgendamento, "considerarLocal"));
                considerarControle = "S".equals(XMLUtils.getAttributeAsString(configAgendamento, "considerarControle"));
                periodoReproSelec = XMLUtils.getAttributeAsString(configAgendamento, "periodoReproSelec");
                // A missing qtdDiasRetro falls back to 0, so day mode would start from today.
                qtdDiasRetro = getValue(XMLUtils.getAttributeAsBigDecimal(configAgendamento, "qtdDiasRetro"), 0);
                // The filter comes from the content of a child element, not from an attribute.
                filtro = XMLUtils.getContentChildAsString(configAgendamento, "filtro");
            }
        }

        /**
         * Reloads the task by its key inside the caller's transaction, stamps the execution time,
         * asks AgendamentoTarefaHelper for the next trigger from that time, stores the info JSON
         * as characters and sets status "F".
         */
        public void agendarProximaExecucao(EntityFacade dwfEntityFacade, String info) throws Exception {
            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("AgendamentoTarefa", new Object[]{nuAgendamento, "MAT", sequencia});
            DynamicVO vo = (DynamicVO) entity.getValueObject();

            // The same timestamp is written as DHEXECUCAO and used as the base for the next
            // trigger, so the two agree.
            Timestamp ultimaExecucao = new Timestamp(System.currentTimeMillis());
            Timestamp proximaExecucao = AgendamentoTarefaHelper.getProximoDisparo(vo, ultimaExecucao);

            vo.setProperty("DHEXECUCAO", ultimaExecucao);
            vo.setProperty("DHPROXEXEC", proximaExecucao);
            vo.setProperty("INFO", info != null ? info.toCharArray() : null);
            vo.setProperty("STATUSULTEXEC", "F");

            entity.setValueObject((EntityVO) vo);
        }
        /**
         * Records a failure as status "E" with an INFO JSON holding the error time, the last
         * finished execution time and the message; DHPROXEXEC is left unchanged, so the task still
         * meets the finder's due condition on the next run.
         */
        public void salvarErroAgendamentoTarefa(EntityFacade dwfEntityFacade, String msgErro) throws Exception {
            PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("AgendamentoTarefa", new Object[]{nuAgendamento, "MAT", sequencia});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            JsonObject infoAgendadorError = new JsonObject();

            infoAgendadorError.addProperty("dhUltExecErro", TimeUtils.formataDDMMYYYYHHMMSS(TimeUtils.getNow()));
            // Reads DHEXECUCAO before anything changes it, so this is the previous successful run,
            // not the failed one.
            infoAgendadorError.addProperty("dhUltExecFinalizada", TimeUtils.formataDDMMYYYYHHMMSS(vo.getProperty("DHEXECUCAO")));
            // A null message is replaced by a fixed text, so the log field is always present.
            infoAgendadorError.addProperty("log", msgErro != null ? msgErro : "Sem mensagem de erro.");
            vo.setProperty("STATUSULTEXEC", "E");
            vo.setProperty("INFO", infoAgendadorError.toString().toCharArray());

            entity.setValueObject((EntityVO) vo);
        }
        /**
         * Builds the INFO JSON written on success: elapsed milliseconds, the count of TGFGIR1 rows
         * and of distinct products whose DTNEG falls between calExec and calFimExec, and both
         * bounds formatted as dates.
         */
        public JsonObject getInfoDetalhesAgendador(Timestamp calExec, Timestamp calFimExec, long tempoProc) throws Exception {
            JsonObject infoDetalhesAgendador = new JsonObject();

            infoDetalhesAgendador.addProperty("tempoProcess", tempoProc);

            // qtdNovosReg
            BigDecimal qtdNovosRegistros = NativeSql.getBigDecimal("COUNT(*)", "TGFGIR1", "DTNEG >= ? AND DTNEG <= ?", new Object[]{calExec, calFimExec});
            // getValueOrZero keeps the JSON value numeric even when the count query yields null.
            infoDetalhesAgendador.addProperty("qtdNovosReg", BigDecimalUtil.getValueOrZero(qtdNovosRegistros));
            // ReprocessApartir and initExec carry the same formatted date.
            infoDetalhesAgendador.addProperty("ReprocessApartir", TimeUtils.formataDDMMYYYY(calExec));

            // qtdProdMov
            BigDecimal qtdProdMov = NativeSql.getBigDecimal("COUNT(DISTINCT CODPROD)", "TGFGIR1", "DTNEG >= ? AND DTNEG <= ?", new Object[]{calExec, calFimExec});
            infoDetalhesAgendador.addProperty("qtdProdMov", BigDecimalUtil.getValueOrZero(qtdProdMov));
            infoDetalhesAgendador.addProperty("initExec", TimeUtils.formataDDMMYYYY(calExec));
            infoDetalhesAgendador.addProperty("initFimExec", TimeUtils.formataDDMMYYYY(calFimExec));

            return infoDetalhesAgendador;
        }


    }

    private void buildGiroFilter(AgendamentoGiroConfig config, NativeSql queGiro) throws Exception {
        final String FILTER = "/*FILTER*/";
        String strFiltro = null;
        Timestamp dtInicio = null;

        // When this parameter is on, the schedule's own filter text is ignored and a fixed lower
        // bound on DTENTSAI is used instead.
        boolean paramUtilizaFiltroPadraoReprocGiro = MGECoreParameter.getParameterAsBoolean("mgecom.utiliza.filtro.padrao.reproc.cons.giro");
        if (paramUtilizaFiltroPadraoReprocGiro) {
            String FILTRO_PADRAO_REPROC_CONSOL_GIRO = " TGFCAB.DTENTSAI >= ";
            if (AgendamentoGiroConfig.PERIODO_REPRO_CONSOL_QTD_DIAS.equals(config.getPeriodoReproSelec())) {
                FILTRO_PADRAO_REPROC_CONSOL_GIRO += " :QTDDIASANTERIORES ";
                // Example: qtdDiasRetro 10 on a run on the 20th binds the 10th at the start of the
                // day.
                long firstDay = TimeUtils.add(System.currentTimeMillis(), -config.getQtdDiasRetro(), Calendar.DATE);
                dtInicio = new Timestamp(TimeUtils.getDayStart(firstDay));
                queGiro.setNamedParameter("QTDDIASANTERIORES", dtInicio);
            } else {
                // Example: a run in March binds the start of the previous month, 1 February.
                FILTRO_PADRAO_REPROC_CONSOL_GIRO += " :DTINICIOMESANTERIOR ";
                long lastMonth = TimeUtils.add(System.currentTimeMillis(), -1, Calendar.MONTH);
                dtInicio = new Timestamp(TimeUtils.getMonthStart(lastMonth));
                queGiro.setNamedParameter("DTINICIOMESANTERIOR", dtInicio);
            }
            strFiltro = FILTRO_PADRAO_REPROC_CONSOL_GIRO;
        } else {
            // Token translation: ".E." and ".OU." become AND and OR, and the field labels become
            // TGFCAB columns; the label patterns use ".*" so that accented spellings of a label
            // also match.
            strFiltro = config.getFiltro();
            strFiltro = StringUtils.replaceString(strFiltro, ".E.", " AND ");
            strFiltro = StringUtils.replaceString(strFiltro, ".OU.", " OR ");
            strFiltro = StringUtils.replaceAll(strFiltro, ":Dt\\. Entrada\\/Sa.*da:", " TGFCAB.DTENTSAI ");
            strFiltro = StringUtils.replaceString(strFiltro, ":Dt. Faturamento:", " TGFCAB.DTFATUR ");
            strFiltro = StringUtils.replaceAll(strFiltro, ":Dt\\. Movimenta.*o:", " TGFCAB.DTMOV ");
            strFiltro = StringUtils.replaceAll(strFiltro, ":Dt\\. Negocia.*o:", " TGFCAB.DTNEG ");
            // Each date placeholder becomes a named parameter bound to a value computed from the
            // current time; dtInicio ends up holding the value of the last placeholder found in
            // this order, or null when none is present.
            if (strFiltro.contains("#DtInicioMes#")) {
                strFiltro = StringUtils.replaceString(strFiltro, "#DtInicioMes#", ":DTINICIOMES");
                dtInicio = new Timestamp(TimeUtils.getMonthStart(System.currentTimeMillis()));
                queGiro.setNamedParameter("DTINICIOMES", dtInicio);
            }
            if (strFiltro.contains("#DtFimMes#")) {
                strFiltro = StringUtils.replaceString(strFiltro, "#DtFimMes#", ":DTFIMMES");
                dtInicio = new Timestamp(TimeUtils.getMonthEnd(System.currentTimeMillis()));
                queGiro.setNamedParameter("DTFIMMES", dtInicio);
            }
            if (strFiltro.contains("#DtExec#")) {
                strFiltro = StringUtils.replaceString(strFiltro, "#DtExec#", ":DTEXEC");
                dtInicio = new Timestamp(System.currentTimeMillis());
                queGiro.setNamedParameter("DTEXEC", dtInicio);
            }
            if (strFiltro.contains("#DtInicioMesAnterior#")) {
                strFiltro = StringUtils.replaceString(strFiltro, "#DtInicioMesAnterior#", ":DTINICIOMESANTERIOR");
                long lastMonth = TimeUtils.add(System.currentTimeMillis(), -1, Calendar.MONTH);
                dtInicio = new Timestamp(TimeUtils.getMonthStart(lastMonth));
                queGiro.setNamedParameter("DTINICIOMESANTERIOR", dtInicio);
            }
            if (strFiltro.contains("#DtFimMesAnterior#")) {
                strFiltro = StringUtils.replaceString(strFiltro, "#DtFimMesAnterior#", ":DTFIMMESANTERIOR");
                long nextMonth = TimeUtils.add(System.currentTimeMillis(), -1, Calendar.MONTH);
                dtInicio = new Timestamp(TimeUtils.getMonthEnd(nextMonth));
                queGiro.setNamedParameter("DTFIMMESANTERIOR", dtInicio);
            }
        }

        // The reported period start is whatever date was computed above, and it is null when a
        // user filter has no date placeholder.
        config.setInitPeriodo(dtInicio);

        // Example: the filter "TGFCAB.CODEMP = 1 OR X" becomes " AND (TGFCAB.CODEMP = 1 OR X)", so
        // the OR cannot escape the template's other conditions.
        strFiltro = " AND (" + strFiltro + ")";
        StringUtils.replaceString(FILTER, strFiltro, queGiro.getSqlBuf(), false);


    }


    /**
     * Loads queGiro.sql and fills its placeholders: the filter, an extra filter, profitability
     * fragments, optional joins, grouping columns and the date expression; onSchedule still has to
     * bind DTINI and DTFIM for each window.
     */
    private NativeSql prepareQueryIte(JdbcWrapper jdbc, AgendamentoGiroConfig config, boolean isOracle, boolean temFiltro) throws Exception {

        // Markers for the tax join and the multiple-commission join; their fragments are rewritten
        // from ITE. and TGFCAB. to the Y alias before they are inserted.
        final String PH_LEFT_JOIN_IMPOSTOS = "/* ${LEFT_JOIN_IMPOSTOS} */";
        final String PH_LEFT_JOIN_COM_MULTIPLA = "/* ${LEFT_JOIN_COMISSAO_MULTIPLA} */";

        // Template read from the resource queGiro.sql next to this class; every replacement below
        // edits its SQL buffer in place before execution.
        NativeSql queGiro = new NativeSql(jdbc, getClass(), "queGiro.sql");

        //Construindo filtro para consulta, caso exista registros na tabela parametros informados pelo usuario.
        if (temFiltro) {
            buildGiroFilter(config, queGiro);
        }

        //Mesclando filtros, caso parametro informado.
        String conditionParam = (String) MGECoreParameter.getParameter("com.filtro.adicional.consolidacao.giro");
        // The extra filter comes from a global parameter and applies to every schedule; AND is
        // prepended unless the text already starts with it. Example: "CODEMP = 1" becomes " AND
        // CODEMP = 1", while "  and CODEMP = 1" is used unchanged.
        if (StringUtils.getEmptyAsNull(conditionParam) != null) {
            Pattern pat = Pattern.compile("^\\s*and", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
            if (!pat.matcher(conditionParam).find()) conditionParam = " AND " + conditionParam;
            StringUtils.replaceString("/*FILTRO_ADICIONAL*/", conditionParam, queGiro.getSqlBuf());
        }


        // Supplies the margin, variable cost and profit SQL, plus the flags that decide which
        // optional joins the query needs.
        RentabilidadeHelpper rentabilidade = new RentabilidadeHelpper();

        String sqlMargem = null;
        String sqlCustoVar = null;
        String sqlLucro = null;

        // Defaults to true; if the parameter lookup throws, the exception is swallowed and the
        // margin calculations stay on.
        boolean usaMargLucroGiro = true;

        try {
            usaMargLucroGiro = MGECoreParameter.getParameterAsBoolean("mgecom.calcula.margem.lucro.consolidar.giro");
        } catch (Exception e) {
        }

        // With the parameter off, constant zero columns keep the same names, so the insert and
        // update code can read MARGEMCONTRIB, CUSTOVARIAVEL and LUCRO in either case.
        sqlMargem = (usaMargLucroGiro) ? arrumarAliases(rentabilidade.getSQLMargem(jdbc, true)) : ", 0.0 AS MARGEMCONTRIB";
        // Only the variable cost slot gets its leading comma here; the other two fallbacks carry
        // their own.
        sqlCustoVar = ", " + ((usaMargLucroGiro) ? arrumarAliases(rentabilidade.getSQLCustoVar(jdbc, true)) : "0.0 AS CUSTOVARIAVEL");
        sqlLucro = (usaMargLucroGiro) ? arrumarAliases(rentabilidade.getSQLLucro(jdbc, true)) : ", 0.0 AS LUCRO";

        // The MargemContribuicaoHelper fragments use the ITE. or TGFCAB. aliases, but the template
        // reads through the derived table Y, so the prefixes are swapped.
        StringUtils.replaceString(PH_LEFT_JOIN_IMPOSTOS, MargemContribuicaoHelper.getLeftJoinImpostos().replace("ITE.", "Y."), queGiro.getSqlBuf(), false);
        StringUtils.replaceString(PH_LEFT_JOIN_COM_MULTIPLA, MargemContribuicaoHelper.getLeftJoinComissaoMultipla().replace("TGFCAB.", "Y."), queGiro.getSqlBuf(), false);

        StringUtils.replaceString("/* Margem */", sqlMargem, queGiro.getSqlBuf());
        StringUtils.replaceString("/* CustoVar */", sqlCustoVar, queGiro.getSqlBuf());
        StringUtils.replaceString("/* Lucro */", sqlLucro, queGiro.getSqlBuf());

        // With DTENTSAI enabled, operations with ANALISEGIRO 1 and notes without DTENTSAI are
        // filtered by DTNEG, and operations with ANALISEGIRO -1 by DTENTSAI; otherwise DTNEG alone
        // is used.
        boolean usaDtEntsai = MGECoreParameter.getParameterAsBoolean("com.usa.dtEntSai.consolicadao.giro");
        if (usaDtEntsai) {
            //Filtrando as notas corretas.
            StringUtils.replaceString("/* FILTRO_DATA */", "AND (((TGFTOP.ANALISEGIRO = 1 OR TGFCAB.DTENTSAI IS NULL) AND TGFCAB.DTNEG BETWEEN :DTINI AND :DTFIM) OR \n " +
                    "            (TGFTOP.ANALISEGIRO = -1 AND TGFCAB.DTENTSAI BETWEEN :DTINI AND :DTFIM))", queGiro.getSqlBuf());
        } else {
            StringUtils.replaceString("/* FILTRO_DATA */", "AND TGFCAB.DTNEG BETWEEN :DTINI AND :DTFIM", queGiro.getSqlBuf());
        }


        //Comissao TPV
        if (rentabilidade.temComissaoTPV() || queGiro.getSqlBuf().indexOf("TPV.") > -1)
            StringUtils.replaceString("/*TPV  INNER JOIN TGFTPV ON (TGFCAB.CODTIPVENDA = TPVX.CODTIPVENDA AND TGFCAB.DHTIPVENDA = TPVX.DHALTER) TPV*/",
                    " INNER JOIN TGFTPV ON (Y.CAB_CODTIPVENDA = TGFTPV.CODTIPVENDA AND Y.CAB_DHTIPVENDA = TGFTPV.DHALTER) ",
                    queGiro.getSqlBuf(), false);

        //Regiao
        if (rentabilidade.temRegiaoPorParceiro() || rentabilidade.temRegiaoPorVendedor()) {
            // The region join needs the seller table or the partner table; seller region wins when
            // both flags are on.
            String condition = null;
            if (rentabilidade.temRegiaoPorVendedor())
                condition = " REG.CODREG = TGFVEN.CODREG ";
            else
                condition = " REG.CODREG = TGFPAR.CODREG ";

            // This join must be inserted before the TGFVEN and TGFPAR checks below, which search
            // the buffer for "VEN." and "PAR."; the join condition itself contains those strings.
            StringUtils.replaceString("/* ${LEFT_JOIN_TSIREF} */",
                    " INNER JOIN TSIREG REG ON (" + condition + ")",
                    queGiro.getSqlBuf());
        }

        // TGFVEN is joined unless the helper allows dropping it, and also whenever the text
        // already refers to "VEN." or regions are by seller; each join is enabled by replacing its
        // commented-out placeholder.
        if (!rentabilidade.podeEliminarTGFVEN() || (queGiro.getSqlBuf().indexOf("VEN.") > -1 || rentabilidade.temRegiaoPorVendedor()))
            StringUtils.replaceString("/*VEN  INNER JOIN TGFVEN ON (TGFCAB.CODVEND = VENX.CODVEND) VEN*/",
                    " INNER JOIN TGFVEN ON (Y.CAB_CODVEND = TGFVEN.CODVEND) ",
                    queGiro.getSqlBuf(), false);

        // TGFPAR is joined only when the query text refers to "PAR." or regions are by partner.
        if (queGiro.getSqlBuf().indexOf("PAR.") > -1 || rentabilidade.temRegiaoPorParceiro())
            StringUtils.replaceString("/*PAR  INNER JOIN TGFPAR ON (TGFCAB.CODPARC = VENX.CODPARC) PAR*/",
                    " INNER JOIN TGFPAR ON (Y.CAB_CODPARC = TGFPAR.CODPARC) ",
                    queGiro.getSqlBuf(), false);

        //Soma vlroutros ao vlrnota na consolidacao de giro
        if (MGECoreParameter.getParameterAsBoolean("com.gol.soma.outros"))
            StringUtils.replaceString("(TGFCAB.VLRNOTA)", "(TGFCAB.VLRNOTA + TGFCAB.VLROUTROS)", queGiro.getSqlBuf());

        // Applies the helper's cost-source adjustment three times: once with its defaults and once
        // each with the pairs X/C and X/C2.
        rentabilidade.arrumarQueryCustoPor(queGiro.getSqlBuf());
        rentabilidade.arrumarQueryCustoPor(queGiro.getSqlBuf(), "X", "C");
        rentabilidade.arrumarQueryCustoPor(queGiro.getSqlBuf(), "X", "C2");

        // When a dimension is not considered, a constant takes its column's place (company 1,
        // location 0, control ' ') and its GRUPO placeholder stays a comment, so the consolidated
        // rows carry that constant.
        if (config.considerarEmpresa) {
            StringUtils.replaceString("/*, ITE.CODEMP */", ", Y.CODEMP ", queGiro.getSqlBuf());
            StringUtils.replaceString("/*, ADAPTAR ITE.CODEMP GRUPO */", ", Y.CODEMP ", queGiro.getSqlBuf());
        } else {
            StringUtils.replaceString("/*, ITE.CODEMP */", ", 1 AS CODEMP ", queGiro.getSqlBuf());
        }

        if (config.considerarLocal) {
            StringUtils.replaceString("/*, ITE.CODLOCALORIG */", ", Y.CODLOCALORIG ", queGiro.getSqlBuf());
            StringUtils.replaceString("/*, ADAPTAR ITE.CODLOCALORIG GRUPO */", ", Y.CODLOCALORIG ", queGiro.getSqlBuf());
        } else {
            StringUtils.replaceString("/*, ITE.CODLOCALORIG */", ", 0 AS CODLOCALORIG ", queGiro.getSqlBuf());
        }

        if (config.considerarControle) {
            StringUtils.replaceString("/*, ITE.CONTROLE */", ", Y.CONTROLE ", queGiro.getSqlBuf());
            StringUtils.replaceString("/*, ADAPTAR ITE.CONTROLE GRUPO */", ", Y.CONTROLE ", queGiro.getSqlBuf());
        } else {
            StringUtils.replaceString("/*, ITE.CONTROLE */", ", ' ' AS CONTROLE ", queGiro.getSqlBuf());
        }

        // With this parameter on, items whose USOPROD is 'D' are excluded.
        if (MGECoreParameter.getParameterAsBoolean("com.juncao.pedido.venda.troca")) {
            StringUtils.replaceString("/*ITE_FILTRO_USOPROD*/", " AND ITE.USOPROD <> 'D' ", queGiro.getSqlBuf());
        }

        // Day expressions for DTNEG and DTENTSAI. Daily schedules also put DTNEG into the GRUPO
        // placeholder; other schedules cut the time off with Oracle's TRUNC, or elsewhere by
        // converting to text with style 103 and back.
        String replaceDtNeg;
        String replaceDtEntSai;

        if (config.isDiario()) {
            replaceDtNeg = " TGFCAB.DTNEG ";
            replaceDtEntSai = " onlyDate(TGFCAB.DTENTSAI) ";
            StringUtils.replaceString("/*, ADAPTAR TGFCAB.DTNEG GRUPO */", ", TGFCAB.DTNEG ", queGiro.getSqlBuf());
        } else {
            // isOracle picks TRUNC; every other dialect gets the CONVERT form.
            if (isOracle) {
                replaceDtNeg = " TRUNC(TGFCAB.DTNEG, 'DD') ";
                replaceDtEntSai = " TRUNC(TGFCAB.DTENTSAI, 'DD') ";
            } else {
                replaceDtNeg = " CAST(CONVERT(VARCHAR(12), TGFCAB.DTNEG, 103) AS DATETIME) ";
                replaceDtEntSai = " CAST(CONVERT(VARCHAR(12), TGFCAB.DTENTSAI, 103) AS DATETIME) ";
            }
        }

        //Consiedar valor sem o imposto de retencao quando nao hover imposto apliado sobre o item.
        if (MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota"))
            StringUtils.replaceString("VCA.INDITENS", "VCA.INDITENSBRUTO", queGiro.getSqlBuf(), true);

        // For TIPMOV 'C' or 'D' the day comes from DTENTSAI when present and from DTNEG otherwise;
        // other movements always use DTNEG.
        if (MGECoreParameter.getParameterAsBoolean("com.usa.dtEntSai.consolicadao.giro")) { //Considerar DTENTSAI no Giro
            StringUtils.replaceString("/* TGFCAB.DTNEG */", "CASE WHEN TGFCAB.TIPMOV IN ('C','D') THEN nullValue(" + replaceDtEntSai + "," + replaceDtNeg + ") ELSE (" + replaceDtNeg + ") END", queGiro.getSqlBuf());
        } else {//Nao considerar DTENTSAI no Giro
            StringUtils.replaceString("/* TGFCAB.DTNEG */", replaceDtNeg, queGiro.getSqlBuf());
        }

        return queGiro;
    }

    /**
     * Rewrites table-qualified columns in helper SQL to columns of the derived table Y. Specific
     * columns are mapped first to prefixed names (PRO.COMVEND to Y.PRO_COMVEND), because the
     * generic prefix swaps that follow would otherwise turn them into Y.COMVEND; any other PRO.X
     * becomes Y.X.
     */
    private String arrumarAliases(String sql) {
        StringBuffer buffer = new StringBuffer(sql);

        StringUtils.replaceString("PRO.ICMSGERENCIA", "Y.PRO_ICMSGERENCIA", buffer);
        StringUtils.replaceString("TGFCAB.VLRICMS", "Y.CAB_VLRICMS", buffer);
        StringUtils.replaceString("PRO.COMVEND", "Y.PRO_COMVEND", buffer);
        StringUtils.replaceString("PRO.COMGER", "Y.PRO_COMGER", buffer);
        StringUtils.replaceString("TGFCAB.COMISSAO", "Y.CAB_COMISSAO", buffer);
        StringUtils.replaceString("TGFCAB.COMGER", "Y.CAB_COMGER", buffer);
        StringUtils.replaceString("TGFCAB.CODPARC", "Y.CAB_CODPARC", buffer);
        StringUtils.replaceString("PRO.", "Y.", buffer);
        StringUtils.replaceString("CUS.", "Y.", buffer);
        StringUtils.replaceString("TGFCAB.", "Y.", buffer);
        // The join condition between ITE and Y must keep its ITE. alias, so it is parked under a
        // temporary token while ITE. is rewritten and restored afterwards.
        StringUtils.replaceString("ITE.NUNOTA = Y.NUNOTA AND ITE.SEQUENCIA > 0", "$var_temp$", buffer);
        StringUtils.replaceString("ITE.", "Y.", buffer);
        StringUtils.replaceString("EMP.", "Y.", buffer);
        StringUtils.replaceString("CGM.", "Y.", buffer);
        StringUtils.replaceString("TGFTOP.", "Y.", buffer);

        StringUtils.replaceString("$var_temp$", "ITE.NUNOTA = Y.NUNOTA AND ITE.SEQUENCIA > 0", buffer);

        return buffer.toString();
    }

    /**
     * Binds the six key columns of the current result row and reports whether TGFGIR1 already has
     * that key; CONTROLE is trimmed exactly as when it is written, so the lookup key and the
     * stored key match.
     */
    private boolean existeGiro(ResultSet rsITE, PreparedStatement pstmConsultaPk) throws Exception {
        pstmConsultaPk.setBigDecimal(1, rsITE.getBigDecimal("CODTIPOPER"));
        pstmConsultaPk.setTimestamp(2, rsITE.getTimestamp("DTNEG"));
        pstmConsultaPk.setBigDecimal(3, rsITE.getBigDecimal("CODEMP"));
        pstmConsultaPk.setBigDecimal(4, rsITE.getBigDecimal("CODPROD"));
        pstmConsultaPk.setBigDecimal(5, rsITE.getBigDecimal("CODLOCALORIG"));
        pstmConsultaPk.setString(6, trimControleEstoque(rsITE.getString("CONTROLE")));

        ResultSet rs = null;
        try {
            // Only the existence of a first row matters; the result set is closed in finally while
            // the prepared statement stays open for reuse.
            rs = pstmConsultaPk.executeQuery();
            return rs.next();
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

    }

    /**
     * Returns the first and last months that have released, positive-value notes relevant to
     * turnover, starting no earlier than the first day of the month qtdMeses months back; the pair
     * is (month start of the earliest DTNEG, month end of the latest date).
     */
    private Pair getIntervaloExecucao(JdbcWrapper jdbc) throws Exception {
        SessionHandle hnd = null;
        NativeSql queMinMax = null;

        int qtdMeses = MGECoreParameter.getParameterAsInt("br.com.meldaria.meses.retroagir.consolidacao.giro");
        GregorianCalendar calIniCons = new GregorianCalendar();

        calIniCons.setTimeInMillis(System.currentTimeMillis());
        // Example: on 17 March with qtdMeses 2, the two steps give 17 January and then 1 January;
        // the time of day is kept.
        calIniCons.add(Calendar.MONTH, -qtdMeses); //volta a quantidade de meses configurada
        calIniCons.add(Calendar.DATE, -(calIniCons.get(Calendar.DAY_OF_MONTH) - 1)); //volta para o primeiro dia do mes

        Timestamp initExec = new Timestamp(calIniCons.getTimeInMillis());
        boolean usaDtEntsai = MGECoreParameter.getParameterAsBoolean("com.usa.dtEntSai.consolicadao.giro");
        try {
            hnd = JapeSession.open();
            queMinMax = new NativeSql(jdbc);
            queMinMax.appendSql("SELECT MIN(DTNEG) AS DT_MIN, ");
            // With DTENTSAI enabled, operations with ANALISEGIRO -1 contribute their DTENTSAI to
            // the maximum, so the range reaches their entry date; the minimum always uses DTNEG.
            queMinMax.appendSql("MAX(CASE WHEN :DTENTSAIGIRENT = 'S' AND TPO.ANALISEGIRO = -1 AND CAB.DTENTSAI IS NOT NULL THEN CAB.DTENTSAI ELSE CAB.DTNEG END) AS DT_MAX ");
            queMinMax.appendSql("FROM TGFCAB CAB ");
            queMinMax.appendSql("	, TGFTOP TPO ");
            queMinMax.appendSql("WHERE ");
            queMinMax.appendSql("    CAB.STATUSNOTA = 'L' ");
            queMinMax.appendSql("    AND CAB.VLRNOTA > 0 ");
            queMinMax.appendSql("    AND CAB.DTNEG >= :DTINI ");
            queMinMax.appendSql("    AND TPO.CODTIPOPER = CAB.CODTIPOPER ");
            queMinMax.appendSql("    AND TPO.DHALTER = CAB.DHTIPOPER ");
            // Only operations with a nonzero ANALISEGIRO count, matched on the code and on the
            // note's DHTIPOPER.
            queMinMax.appendSql("    AND TPO.ANALISEGIRO <> 0");
            queMinMax.setNamedParameter("DTINI", initExec);
            queMinMax.setNamedParameter("DTENTSAIGIRENT", usaDtEntsai ? "S" : "N");

            ResultSet rs = queMinMax.executeQuery();

            // Intervalo padrao quando nao ha movimentacao
            GregorianCalendar calIni = new GregorianCalendar();
            // Fallback bounds for when the query gives no dates; each bound is replaced on its own
            // when its column is not null.
            calIni.set(1980, 1, 1);
            GregorianCalendar calFim = new GregorianCalendar();
            calFim.set(2050, 12, 31);

            if (rs.next()) {
                if (rs.getTimestamp("DT_MIN") != null)
                    calIni.setTimeInMillis(TimeUtils.getMonthStart(rs.getTimestamp("DT_MIN").getTime()));
                if (rs.getTimestamp("DT_MAX") != null)
                    calFim.setTimeInMillis(TimeUtils.getMonthEnd(rs.getTimestamp("DT_MAX").getTime()));
            }

            return new Pair(calIni, calFim);
        } finally {
            NativeSql.releaseResources(queMinMax);
            JapeSession.close(hnd);
        }
    }

    /**
     * Existence test on TGFGIR1 that reads at most one row, with row limiting specific to the
     * dialect.
     */
    private boolean temLinhasTGFGIR1(JdbcWrapper jdbc, boolean isOracle) throws Exception {
        SessionHandle hnd = null;
        NativeSql queTemGiro = null;
        try {
            hnd = JapeSession.open();
            queTemGiro = new NativeSql(jdbc);
            if (isOracle)
                queTemGiro.appendSql("SELECT 1 FROM TGFGIR1 WHERE ROWNUM <= 1");
            else
                queTemGiro.appendSql("SELECT TOP 1  1 FROM TGFGIR1");

            return queTemGiro.executeQuery().next();
        } finally {
            NativeSql.releaseResources(queTemGiro);
            JapeSession.close(hnd);
        }

    }

    /**
     * Unconditional console output, unlike the timed overload below, which depends on LOG.
     */
    public void log(String s) {
        System.out.println("[AgendadorConsolidacaoGiroJob] " + s);
    }

    /**
     * Prints a start or end line for a step with its window; a bound whose time is exactly
     * midnight is shown as a date only, and the elapsed time is appended only when finalizando is
     * true.
     */
    private static void log(String consulta, Timestamp initExec, Timestamp endExec, boolean finalizando, String tempo) throws Exception {
        if (LOG) {
            StringBuilder sb = new StringBuilder();
            sb.append("[AgendadorConsolidacaoGiroJob] ");
            sb.append("[").append(finalizando ? "FIM-" : "INI-").append(SDFH.format(getNow())).append("] ");
            sb.append("Executando: ").append(consulta).append(" -> período: ");
            if (getDifferenceInMinutes(initExec, clearTime(initExec)) == 0L)
                sb.append(SDF.format(initExec));
            else
                sb.append(SDFH.format(initExec));
            sb.append("  ");
            if (getDifferenceInMinutes(endExec, clearTime(endExec)) == 0L)
                sb.append(SDF.format(endExec));
            else
                sb.append(SDFH.format(endExec));
            if (finalizando) {
                sb.append(" [Tempo: ").append(tempo).append("]");
            }
            System.out.println(sb.toString());
        }
    }

    /**
     * Processes every due MAT schedule in one session. Order matters: the lock and the duplicate
     * cost check come before any writes, the interval is computed once and shared by all
     * schedules, and each schedule's result is committed separately after its windows are done.
     */
    public void onSchedule() throws Exception {

        // Single reference time for the finder: a task must have last run before it and be due by
        // it.
        Timestamp dtAtual = new Timestamp(System.currentTimeMillis());

        JdbcWrapper jdbc = null;
        // Filled only after the duplicate cost check; the error handler walks this list to mark
        // failures, so an exception thrown before it is filled marks no task.
        Collection<AgendamentoGiroConfig> agendamentosConfig = new ArrayList<AgendamentoGiroConfig>();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        ResourceLock.LockHandle lockHnd = null;
        SessionHandle hnd = null;

        try {
            // The session runs at low priority with no timeout, so the long consolidation is not
            // cut off.
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setCanTimeout(false);

            // Returns early, without taking the lock, when a matrix or a cleanup is running; the
            // finally still closes the session.
            if (MatrizLocker.hasMatrizRunning()) {
                log("Existem matrizes ou limpeza de consolidação sendo executadas neste instante, o job de consolidação não irá processar no momento.");
                return;
            }

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // Extends the transaction timeout and turns off query timeouts for this session, since
            // window queries and batches can run long.
            TXManagerUtil.lookup().setTransactionTimeout(604800); /*Transacao com timeout estendido*/
            JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

            // Dialect code 0 selects the Oracle syntax branches in this class.
            boolean isOracle = jdbc.getDialect() == 0;
            // Checked once per run: when TGFGIR1 is empty, schedule filters are ignored, the whole
            // interval is rebuilt, and the lock is requested with a true flag.
            boolean temRegistrosTGFGIR1 = temLinhasTGFGIR1(jdbc, isOracle);

            // Held until the outer finally releases it.
            lockHnd = MatrizLocker.acquireConsolidationLock(!temRegistrosTGFGIR1);


            //busca agendamentos
            StringBuffer whereBuf = new StringBuffer();
            // Due tasks are of type MAT, active or unset, not executed since dtAtual, and with the
            // next execution at or before dtAtual.
            whereBuf.append(" this.TIPOAGE = ? ");
            whereBuf.append(" AND (this.ATIVO IS NULL OR this.ATIVO = 'S') ");
            whereBuf.append(" AND (this.DHEXECUCAO IS NULL OR this.DHEXECUCAO < ?) ");
            whereBuf.append(" AND (this.DHPROXEXEC <= ? ) ");

            Collection<DynamicVO> agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("AgendamentoTarefa",
                    whereBuf.toString(), new Object[]{AgendamentoGiroConfig.TIPO_AGENDAMENTO, dtAtual, dtAtual}));

            // No due task means no work; the finally blocks still release the lock and the
            // sessions.
            if (agendamentosTarefa.isEmpty()) {
                return;
            }

            // Throws, listing up to three products, if TGFCUS holds duplicate cost rows; this
            // stops the run before any change to TGFGIR1.
            verificaCustoDuplicado(jdbc);

            for (DynamicVO agendamentoVO : agendamentosTarefa) {
                agendamentosConfig.add(new AgendamentoGiroConfig(agendamentoVO));
            }

            // Unless the ignore parameter is set, ConsolidacaoUltimaCompraVenda clears its data
            // for the configured number of months and then consolidates it again.
            if (!MGECoreParameter.getParameterAsBoolean("mgecom.ignora.ultima.compra.venda")) {
                //limpar ultimas compras e vendas
                ConsolidacaoUltimaCompraVenda.limparUltCompraVenda(jdbc, MGECoreParameter.getParameterAsInt("br.com.meldaria.meses.retroagir.consolidacao.compra.venda.giro"));

                //consolidar ultimas compras e vendas
                ConsolidacaoUltimaCompraVenda.consolidaUltCompraVenda(jdbc);
            }

            // Read on each run, so turning the parameter on takes effect at the next run.
            LOG = MGECoreParameter.getParameterAsBoolean("mgecom.log.consolidacao.giro");
            // Curve limits in percent; both are used below, and their sum must be positive for
            // curves to be computed.
            BigDecimal limCurvaB = (BigDecimal) MGECoreParameter.getParameter("limite.curva.b.matriz");
            BigDecimal limCurvaC = (BigDecimal) MGECoreParameter.getParameter("limite.curva.c.matriz");

            // One interval for all schedules: calIni and calFimExec never change in the loop,
            // while calExec is reset from calIni for each schedule.
            Pair intevaloExec = getIntervaloExecucao(jdbc);
            GregorianCalendar calIni = (GregorianCalendar) intevaloExec.getFirst();
            GregorianCalendar calFimExec = (GregorianCalendar) intevaloExec.getSecond();
            GregorianCalendar calExec = new GregorianCalendar();

            // Batched statements reused across windows and schedules; rows collect until the batch
            // size of 1000 or flushBatchTail, and the statements are released only in the finally
            // after the schedule loop.
            NativeSql queryUpdate = new NativeSql(jdbc, getClass(), "queUpdateGiro.sql");
            queryUpdate.setBatchUpdateSize(1000);
            queryUpdate.setReuseStatements(true);

            NativeSql queryInsert = new NativeSql(jdbc, getClass(), "queInsertGiro.sql");
            queryInsert.setBatchUpdateSize(1000);
            queryInsert.setReuseStatements(true);

            //Atribuir totais do dia para calcular curva
            NativeSql queGiroPorDtneg = new NativeSql(jdbc);
            // Reads back every TGFGIR1 row of one date, across all operation types, to total
            // quantity and value for the curves.
            queGiroPorDtneg.setReuseStatements(true);
            queGiroPorDtneg.appendSql(" SELECT CODTIPOPER, DTNEG, CODEMP, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, MARGEMCONTRIB, VLRTOT ");
            queGiroPorDtneg.appendSql(" FROM TGFGIR1 WHERE DTNEG = :DTNEG");

            //Atualizar curva
            NativeSql updGiro = new NativeSql(jdbc);
            // Writes both curves by date and stock key without CODTIPOPER, so each update reaches
            // every operation type sharing that key; the averaged columns get the same values as
            // the plain ones.
            updGiro.setBatchUpdateSize(1000);
            updGiro.setReuseStatements(true);
            updGiro.appendSql(" UPDATE ");
            updGiro.appendSql("     TGFGIR1 ");
            updGiro.appendSql(" SET ");
            updGiro.appendSql("     CURVAQTD = :CURVAQTD, ");
            updGiro.appendSql("     CURVATOT = :CURVATOT, ");
            updGiro.appendSql("     CURVAQTDMED = :CURVAQTD, ");
            updGiro.appendSql("     CURVATOTMED = :CURVATOT ");
            updGiro.appendSql(" WHERE ");
            updGiro.appendSql("    DTNEG = :DTNEG AND ");
            updGiro.appendSql("    CODEMP = :CODEMP AND ");
            updGiro.appendSql("    CODPROD = :CODPROD AND ");
            updGiro.appendSql("    CODLOCALORIG = :CODLOCALORIG AND ");
            updGiro.appendSql("    CONTROLE = :CONTROLE ");


            try {

                for (AgendamentoGiroConfig agendamentoConfig : agendamentosConfig) {
                    // Start of this schedule's processing, used for tempoProc in its INFO JSON.
                    Timestamp dtInicioExecucao = getNow();
                    // Non-daily schedules start on the first day of the week containing calIni,
                    // which can fall in the previous month.
                    calExec.setTimeInMillis(calIni.getTimeInMillis());
                    // calExec is one calendar object reused by all schedules, so it must be reset
                    // here before each walk.
                    if (!agendamentoConfig.isDiario())
                        calExec.set(Calendar.DAY_OF_WEEK, calExec.getFirstDayOfWeek());

                    System.out.println(String.format("[AgendadorConsolidacaoGiroJob.onSchedule] Início da consolidação da Matriz %s - %s", agendamentoConfig.nuAgendamento, formataDDMMYYYYHHMMSS(getNow())));
                    System.out.println(String.format("[AgendadorConsolidacaoGiroJob.onSchedule] Consolidando com o filtro: %s", getNullAsEmpty(agendamentoConfig.getFiltro())));

                    // Filters apply only when TGFGIR1 already has data; otherwise the whole
                    // interval is consolidated and the reported start is calIni's date.
                    boolean temFiltro = temRegistrosTGFGIR1 && !isEmpty(agendamentoConfig.getFiltro()); //Verifica se deve ,ou nao, considerar o filtro
                    if (!temFiltro)
                        agendamentoConfig.setInitPeriodo(buildTimestamp(formataDDMMYYYY(calIni.getTime())));

                    NativeSql queGiro = null;
                    try {

                        // A fresh query is built for each schedule, since its placeholders and
                        // bound filter dates depend on that schedule's settings.
                        queGiro = prepareQueryIte(jdbc, agendamentoConfig, isOracle, temFiltro);
                        queGiro.setReuseStatements(true);
                        log("Consulta queGiro\n" + queGiro.toString());

                        //Para cada periodo obter o faturamento e gerar os registros na tgfgir1
                        while (calExec.getTimeInMillis() <= calFimExec.getTimeInMillis()) {
                            // Window bounds: a daily window starts and ends on the same date;
                            // other types add one week and step back a day. Example: a window
                            // starting Sunday the 3rd ends Saturday the 9th, so BETWEEN covers
                            // seven whole dates.
                            Timestamp initExec = new OnlyDate(calExec.getTimeInMillis());

                            //Definir fim do periodo a ser consolidado.
                            Timestamp endExec;

                            // Any schedule that is not daily, monthly included, uses one-week
                            // windows.
                            if (agendamentoConfig.isDiario())
                                endExec = new OnlyDate(TimeUtils.add(initExec.getTime(), 1, Calendar.DAY_OF_MONTH));
                            else
                                endExec = new OnlyDate(TimeUtils.add(initExec.getTime(), 1, Calendar.WEEK_OF_MONTH));

                            //adiciona -1 dia para pegar somente a data e nao pegar hora superiores a 00:00
                            endExec = new OnlyDate(TimeUtils.add(endExec.getTime(), -1, Calendar.DATE));
                            queGiro.setNamedParameter("DTINI", initExec);
                            queGiro.setNamedParameter("DTFIM", endExec);

                            Timestamp tempo = getNow();
                            log("Consulta queGiro", initExec, endExec, false, "0");
                            // Runs with the window's DTINI and DTFIM; the filter dates bound
                            // earlier stay bound across windows.
                            ResultSet rs = queGiro.executeQuery();
                            log("Consulta queGiro", initExec, endExec, true, milisegundos2HHmmssSSS(getNow().getTime() - tempo.getTime()));

                            // Statements prepared for each window: one zeroes every measure of a
                            // date, the other tests a key for the upsert.
                            PreparedStatement pstmZerarData = jdbc.getPreparedStatement("UPDATE TGFGIR1 SET QTDNEG = 0, VLRUNIT = 0, VLRTOT = 0, POPULARIDADE = 0, MARGEMCONTRIB = 0, CUSTOVARIAVEL = 0, LUCRO = 0, CUSREP = 0, CUSGER = 0, CUSVARIAVEL = 0, CUSSEMICM = 0, CUSMEDICM = 0, ENTRADASEMICMS = 0, ENTRADACOMICMS = 0 WHERE DTNEG = ?");
                            PreparedStatement pstmConsultaPk = jdbc.getPreparedStatement("SELECT 1 FROM TGFGIR1 WHERE CODTIPOPER = ? AND DTNEG = ? AND CODEMP = ? AND CODPROD = ? AND  CODLOCALORIG = ? AND CONTROLE = ?");
                            // Dates already zeroed in this window; the TreeMap keeps them in
                            // ascending order, and they later drive the curve pass.
                            Map<Timestamp, Object> datas = new TreeMap<Timestamp, Object>();

                            boolean temInsert = false;
                            boolean temUpdate = false;

                            while (rs.next()) {

                                Timestamp dtNeg = rs.getTimestamp("DTNEG");

                                // The first row of each date zeroes every existing TGFGIR1 row for
                                // that date, so keys the query no longer produces end with zero
                                // measures instead of old values.
                                if (!datas.containsKey(dtNeg)) {
                                    datas.put(dtNeg, null);

                                    pstmZerarData.setTimestamp(1, dtNeg);

                                    tempo = getNow();
                                    log("Zerar Data", initExec, endExec, false, "0");
                                    pstmZerarData.executeUpdate();
                                    log("Zerar Data", initExec, endExec, true, milisegundos2HHmmssSSS(getNow().getTime() - tempo.getTime()));
                                }

                                NativeSql query = null;
                                // Upsert: a key found in TGFGIR1 goes to the update batch and a
                                // new key to the insert batch; the flags record which batches need
                                // a final flush.
                                boolean existeGiro = existeGiro(rs, pstmConsultaPk);
                                if (existeGiro) {
                                    temUpdate = true;
                                    query = queryUpdate;
                                } else {
                                    temInsert = true;
                                    query = queryInsert;
                                }

                                query.setNamedParameter("CODTIPOPER", rs.getBigDecimal("CODTIPOPER"));
                                query.setNamedParameter("DTNEG", rs.getTimestamp("DTNEG"));
                                query.setNamedParameter("CODEMP", rs.getBigDecimal("CODEMP"));
                                query.setNamedParameter("CODPROD", rs.getBigDecimal("CODPROD"));
                                query.setNamedParameter("CODLOCALORIG", rs.getBigDecimal("CODLOCALORIG"));
                                // CONTROLE is trimmed the same way in existeGiro and CurvaGiro,
                                // which keeps the keys consistent.
                                query.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(rs.getString("CONTROLE")));
                                query.setNamedParameter("CODVOL", rs.getString("CODVOL"));
                                query.setNamedParameter("QTDNEG", rs.getBigDecimal("QTDNEG"));
                                query.setNamedParameter("VLRUNIT", rs.getBigDecimal("VLRUNIT"));
                                query.setNamedParameter("VLRTOT", rs.getBigDecimal("VLRTOT"));
                                query.setNamedParameter("POPULARIDADE", rs.getBigDecimal("POPULARIDADE"));
                                query.setNamedParameter("MARGEMCONTRIB", rs.getBigDecimal("MARGEMCONTRIB"));
                                query.setNamedParameter("CUSTOVARIAVEL", rs.getBigDecimal("CUSTOVARIAVEL"));
                                query.setNamedParameter("LUCRO", rs.getBigDecimal("LUCRO"));
                                query.setNamedParameter("CUSREP", rs.getBigDecimal("CUSREP"));
                                query.setNamedParameter("CUSGER", rs.getBigDecimal("CUSGER"));
                                query.setNamedParameter("CUSVARIAVEL", rs.getBigDecimal("CUSVARIAVEL"));
                                // These two costs are stored as zero when null; the other measures
                                // pass through as returned.
                                query.setNamedParameter("CUSSEMICM", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CUSSEMICM")));
                                query.setNamedParameter("CUSMEDICM", BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CUSMEDICM")));
                                query.setNamedParameter("ENTRADASEMICMS", rs.getBigDecimal("ENTRADASEMICMS"));
                                query.setNamedParameter("ENTRADACOMICMS", rs.getBigDecimal("ENTRADACOMICMS"));

                                // Rows join the chosen batch; flushBatchTail below sends whatever
                                // remains below the batch size.
                                query.addBatch();
                            }

                            tempo = getNow();
                            // The update batch is flushed before the insert batch, and both before
                            // the curve pass reads TGFGIR1 back.
                            if (temUpdate) {
                                log("Update Tgfgir1", initExec, endExec, false, "0");
                                queryUpdate.flushBatchTail();
                                log("Update Tgfgir1", initExec, endExec, true, milisegundos2HHmmssSSS(getNow().getTime() - tempo.getTime()));
                            }
                            tempo = getNow();
                            if (temInsert) {
                                log("Insert Tgfgir1", initExec, endExec, false, "0");
                                queryInsert.flushBatchTail();
                                log("Insert Tgfgir1", initExec, endExec, true, milisegundos2HHmmssSSS(getNow().getTime() - tempo.getTime()));
                            }
                            // Closed before the curve pass reuses rs for the per-date query.
                            rs.close();

                            //avanca para o proximo periodo
                            if (agendamentoConfig.isDiario()) {
                                // Steps one day or one week; the outer while ends once calExec
                                // passes calFimExec.
                                calExec.setTimeInMillis(TimeUtils.add(calExec.getTimeInMillis(), 1, Calendar.DAY_OF_MONTH));
                            } else {
                                calExec.setTimeInMillis(TimeUtils.add(calExec.getTimeInMillis(), 1, Calendar.WEEK_OF_MONTH));
                            }

                            // Curves are recomputed only for windows that wrote rows.
                            if (temInsert || temUpdate) {

                                tempo = getNow();
                                log("Calculo de curva", initExec, endExec, false, "0");
                                // Clearing the dates makes the loop below do nothing when
                                // qtdPerGiro is zero or missing.
                                if (getValueOrZero(agendamentoConfig.getQtdPerGiro()).intValue() == 0)
                                    //Somente calcular curva se a quantidade periodo > 0
                                    datas.clear();


                                // Example: limits of 15 for B and 5 for C give limB 80 and limC
                                // 95, the cumulative percent thresholds for A and B in
                                // calculaCurva; when both limits are zero no curve is computed.
                                if (limCurvaC.doubleValue() + limCurvaB.doubleValue() > 0) {

                                    BigDecimal limB = BigDecimal.valueOf(100).subtract(limCurvaB.add(limCurvaC));
                                    BigDecimal limC = BigDecimal.valueOf(100).subtract(limCurvaC);

                                    // Dates come from the TreeMap in ascending order, and each one
                                    // is read, ranked and flushed on its own.
                                    for (Timestamp dtNeg : datas.keySet()) {

                                        BigDecimal totQtd = BigDecimal.ZERO;
                                        BigDecimal totVlr = BigDecimal.ZERO;

                                        ArrayList<CurvaGiro> giros = new ArrayList<CurvaGiro>();

                                        queGiroPorDtneg.setNamedParameter("DTNEG", dtNeg);
                                        rs = queGiroPorDtneg.executeQuery();

                                        while (rs.next()) {
                                            giros.add(new CurvaGiro(rs));
                                            totQtd = totQtd.add(rs.getBigDecimal("QTDNEG"));
                                            totVlr = totVlr.add(rs.getBigDecimal("VLRTOT"));
                                        }

                                        rs.close();

                                        // Each pass sorts giros by its own measure and sets only
                                        // its own curve field.
                                        calculaCurva(giros, totQtd, limB, limC, true);
                                        calculaCurva(giros, totVlr, limB, limC, false);

                                        // Each row's curves are queued by its key; the qtdPerGiro
                                        // and limit checks above decide whether this runs at all.
                                        for (CurvaGiro g : giros) {
                                            updGiro.setNamedParameter("CURVAQTD", g.curvaQtd);
                                            updGiro.setNamedParameter("CURVATOT", g.curvaTotal);
                                            updGiro.setNamedParameter("DTNEG", g.dtNeg);
                                            updGiro.setNamedParameter("CODEMP", g.codEmp);
                                            updGiro.setNamedParameter("CODPROD", g.codProd);
                                            updGiro.setNamedParameter("CODLOCALORIG", g.codLocal);
                                            updGiro.setNamedParameter("CONTROLE", g.controle);
                                            updGiro.addBatch();
                                        }

                                        updGiro.flushBatchTail();
                                    }

                                }


                                log("Calculo de curva", initExec, endExec, true, milisegundos2HHmmssSSS(getNow().getTime() - tempo.getTime()));
                            }

                        }

                    } finally {
                        // Printed even when the schedule fails, and the query is released either
                        // way.
                        System.out.println(String.format("[AgendadorConsolidacaoGiroJob.onSchedule] Fim da consolidação da Matriz %s - %s", agendamentoConfig.nuAgendamento, formataDDMMYYYYHHMMSS(getNow())));
                        NativeSql.releaseResources(queGiro);
                    }

                    //Finalizar execução da TAREFA/Atualizar a próxima execução
                    SessionHandle hnd2 = null;
                    try {
                        hnd2 = JapeSession.open();
                        // Completion is committed in its own transaction for each schedule, so a
                        // later failure does not undo the next execution recorded for earlier
                        // schedules, although the error handler then overwrites their status with
                        // "E".
                        hnd2.execWithTX(new JapeSession.TXBlock() {
                            public void doWithTx() throws Exception {
                                // Uses the period start recorded by buildGiroFilter, or set from
                                // calIni, with the current time as the end for the INFO counts.
                                Timestamp initPeriodo = agendamentoConfig.getInitPeriodo();
                                Timestamp endPeriodo = getNow();
                                // Elapsed time covers only this schedule, from dtInicioExecucao to
                                // now.
                                long tempoProc = getNow().getTime() - dtInicioExecucao.getTime();
                                JsonObject info = agendamentoConfig.getInfoDetalhesAgendador(initPeriodo, endPeriodo, tempoProc);
                                agendamentoConfig.agendarProximaExecucao(dwfFacade, info.toString());
                            }
                        });
                    } finally {
                        JapeSession.close(hnd2);
                    }


                } //FIM loop agendamentos
            } finally {
                NativeSql.releaseResources(queryInsert);
                NativeSql.releaseResources(queryUpdate);
                NativeSql.releaseResources(queGiroPorDtneg);
                NativeSql.releaseResources(updGiro);
            }
        } catch (Exception e) {
            // The error text is the message, or toString when there is none, followed by one stack
            // frame per line.
            StringBuffer stackErrorBuf = new StringBuffer();
            String message = e.getMessage();
            stackErrorBuf.append(message == null ? e.toString() : message).append("\n");
            for (StackTraceElement stackElement : e.getStackTrace()) {
                stackErrorBuf.append(stackElement.toString()).append("\n");
            }

            SessionHandle hnd2 = null;
            try {
                hnd2 = JapeSession.open();
                hnd2.execWithTX(new JapeSession.TXBlock() {
                    public void doWithTx() throws Exception {
                        // Every loaded schedule is marked failed, including those already finished
                        // in this run.
                        for (AgendamentoGiroConfig agendamentoConfig : agendamentosConfig) {
                            agendamentoConfig.salvarErroAgendamentoTarefa(dwfFacade, stackErrorBuf.toString());
                        }
                    }
                });
            } finally {
                JapeSession.close(hnd2);
            }

            // Rethrows after recording, so the caller still sees the failure.
            MGEModelException.throwMe(e);
        } finally {
            ResourceLock.release(lockHnd);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Refuses to consolidate when TGFCUS has more than one cost row for the same product, enabled
     * cost dimensions and DTATUAL; groups are ordered newest first and capped at five.
     */
    private void verificaCustoDuplicado(JdbcWrapper jdbc) throws Exception {
        // The three parameters add CODEMP, CODLOCAL and CONTROLE to both the select list and the
        // GROUP BY, so duplicates are judged per configured cost key.
        boolean custoPorEmpesa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
        boolean custoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
        boolean custoPorLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
        // Dialect 1 takes the TOP 5 form; any other dialect wraps the grouped query for ROWNUM.
        boolean ehSqlServer = EntityFacadeFactory.getDWFFacade().getDSDescriptor().getDialect() == 1;
        String produtos = "";
        NativeSql queCustoDuplicado = new NativeSql(jdbc);
        try {
            if (ehSqlServer)
                queCustoDuplicado.appendSql("SELECT TOP 5 CODPROD ");
            else
                queCustoDuplicado.appendSql("SELECT * FROM (SELECT CODPROD ");
            if (custoPorEmpesa)
                queCustoDuplicado.appendSql(", CODEMP ");
            if (custoPorLocal)
                queCustoDuplicado.appendSql(", CODLOCAL ");
            if (custoPorControle)
                queCustoDuplicado.appendSql(", CONTROLE ");

            queCustoDuplicado.appendSql(", DTATUAL, COUNT(1) ");
            queCustoDuplicado.appendSql("FROM TGFCUS ");

            queCustoDuplicado.appendSql("GROUP BY CODPROD ");
            if (custoPorEmpesa)
                queCustoDuplicado.appendSql(", CODEMP ");
            if (custoPorLocal)
                queCustoDuplicado.appendSql(", CODLOCAL ");
            if (custoPorControle)
                queCustoDuplicado.appendSql(", CONTROLE ");

            queCustoDuplicado.appendSql(", DTATUAL ");
            // Only groups with more than one row count as duplicates.
            queCustoDuplicado.appendSql("HAVING COUNT(1) > 1 ");
            queCustoDuplicado.appendSql("ORDER BY DTATUAL DESC, CODPROD");

            // On Oracle ROWNUM is applied on the outer query, after the grouping, so it limits
            // the groups returned to 5, as TOP 5 does on SQL Server.
            if (!ehSqlServer)
                queCustoDuplicado.appendSql(" ) WHERE ROWNUM <= 5 ");

            ResultSet rset = queCustoDuplicado.executeQuery();

            int qtProd = 0;
            // Lists at most three groups: a fourth row raises qtProd to 4 and stops the loop.
            // Example: five duplicates give qtProd 4 and the note about more products; exactly
            // three give qtProd 3 and no note.
            while ((rset.next()) && (++qtProd <= 3)) {
                if (!"".equals(produtos)) produtos += "\n";
                produtos += "Produto: " + rset.getBigDecimal("CODPROD") + " Data: " + SDF.format(rset.getDate("DTATUAL"));
            }

            // Any duplicate stops the run with a registered COM_E00785 error that carries the SQL
            // text and the listed products.
            if (qtProd > 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "COM_E00785", new Exception(queCustoDuplicado.toString() + "\nExistem custos duplicados, verifique antes de rodar a consolidação.\n" +
                        produtos +
                        ((qtProd > 3) ? "\nHá mais produtos/datas além destes." : "")));
            }
        } finally {
            NativeSql.releaseResources(queCustoDuplicado);
        }
    }

    /**
     * Assigns A, B or C to each item by walking the items in descending order of quantity or value
     * and comparing the cumulative share of referencia with limiteB and limiteC.
     */
    private void calculaCurva(ArrayList<CurvaGiro> giros, BigDecimal referencia, BigDecimal limiteB, BigDecimal limiteC, final boolean calculaPorQuantidade) throws Exception {

        // A zero total would make the division fail, so the curves keep their default "C".
        if (referencia.doubleValue() == 0)
            return;

        // Sorting reorders the shared list; the value pass sorts it again after the quantity pass.
        Collections.sort(giros, new Comparator<CurvaGiro>() {
            public int compare(CurvaGiro o1, CurvaGiro o2) {
                return o1.compare(o2, calculaPorQuantidade);
            }
        });

        BigDecimal percTotal = BigDecimal.ZERO;
        BigDecimal acumulador = BigDecimal.ZERO;

        for (CurvaGiro giro : giros) {
            // Stops once the share reached before this item already exceeds limiteC; the remaining
            // items keep the constructor default "C".
            if (percTotal.doubleValue() > limiteC.doubleValue())
                break;

            // Adds the measure chosen for this pass, in sorted order.
            acumulador = acumulador.add(calculaPorQuantidade ? giro.qtdNeg : giro.vlrTot);
            // Example with limits 80 and 95 and values 50, 30, 15 and 5 out of 100: the shares 50,
            // 80, 95 and 100 give A, B, C and C, since each test is strict.
            percTotal = ((acumulador.divide(referencia, mathCtx)).multiply(BigDecimal.valueOf(100)));


            String curva = "C";

            if (percTotal.doubleValue() < limiteB.doubleValue()) {
                curva = "A";
            } else if (percTotal.doubleValue() < limiteC.doubleValue()) {
                curva = "B";
            }

            if (calculaPorQuantidade) {
                giro.curvaQtd = curva;
            } else {
                giro.curvaTotal = curva;
            }

        }
    }

    /**
     * One TGFGIR1 row of a date as read by queGiroPorDtneg, carrying its stock key, the measures
     * used for sorting and the curves to write back.
     */
    private static class CurvaGiro {

        private Timestamp dtNeg;
        private BigDecimal codEmp;
        private BigDecimal codProd;
        private BigDecimal codLocal;
        private String controle;
        private BigDecimal qtdNeg;
        private BigDecimal margemContrib;
        private BigDecimal vlrTot;

        private BigDecimal vlrTotMed;
        private BigDecimal qtdTotMed;

        /**
         * The default "C" is what items beyond the cut-off, or on a zero-total day, keep.
         */
        private String curvaTotal = "C";
        private String curvaQtd = "C";
        private String curvaTotalMed = "C";
        private String curvaQtdMed = "C";

        private CurvaGiro(ResultSet rs) throws Exception {
            dtNeg = rs.getTimestamp("DTNEG");
            codEmp = rs.getBigDecimal("CODEMP");
            codProd = rs.getBigDecimal("CODPROD");
            codLocal = rs.getBigDecimal("CODLOCALORIG");
            controle = trimControleEstoque(rs.getString("CONTROLE"));
            // Null measures become zero, so the comparators never meet null.
            qtdNeg = getValueOrZero(rs.getBigDecimal("QTDNEG"));
            margemContrib = getValueOrZero(rs.getBigDecimal("MARGEMCONTRIB"));
            vlrTot = getValueOrZero(rs.getBigDecimal("VLRTOT"));
        }

        /**
         * Orders descending, because it compares the argument with this object; ties fall back to
         * the margin and then to the other measure, also descending. Example: quantity 10 sorts
         * before quantity 7.
         */
        public int compare(CurvaGiro giro, boolean sortByQtd) {
            int value = 0;
            if (sortByQtd) {
                value = giro.qtdNeg.compareTo(qtdNeg);
                if (value == 0)
                    value = giro.margemContrib.compareTo(margemContrib);
                if (value == 0)
                    value = giro.vlrTot.compareTo(vlrTot);
            } else { //sort por total
                value = giro.vlrTot.compareTo(vlrTot);
                if (value == 0)
                    value = giro.margemContrib.compareTo(margemContrib);
                if (value == 0)
                    value = giro.qtdNeg.compareTo(qtdNeg);
            }
            return value;
        }

        /**
         * Same descending order as compare, but on qtdTotMed and vlrTotMed, with the margin as
         * tie-breaker.
         */
        public int compareToCurvaMedia(CurvaGiro giro, boolean sortByQtd) {
            int value = 0;
            if (sortByQtd) {
                value = giro.qtdTotMed.compareTo(qtdTotMed);
                if (value == 0)
                    value = giro.margemContrib.compareTo(margemContrib);
                if (value == 0)
                    value = giro.vlrTotMed.compareTo(vlrTotMed);
            } else { //sort por total
                value = giro.vlrTotMed.compareTo(vlrTotMed);
                if (value == 0)
                    value = giro.margemContrib.compareTo(margemContrib);
                if (value == 0)
                    value = giro.qtdTotMed.compareTo(qtdTotMed);
            }
            return value;

        }
    };

    /**
     * Stores the container's context; the bean does no other setup here.
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }


	/**
	 * The lifecycle callbacks are empty because onSchedule opens and closes its sessions and JDBC
	 * resources within each call.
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

}
