/*
 * Lists the notes that can join a load order as XML grid rows, and generates CN48 box notes for
 * the notes already on a load order. A filter config is set first, from the request or through
 * setConfiguracaoOrdemCarga; buildOrdemCargaGridProvider then builds its SQL through
 * montaQueryConsultaOrdemCarga and adicionaFiltroOrdemCarga. The two gerarNotasCN48 methods read
 * the order's notes and box counts, then call inserirNotaCN48, which creates the note header, its
 * links and its items in one transaction and confirms the note afterwards. Results of every
 * confirmation build up in four collections that callers read through the getters. Company and
 * CN48 parameters are read once, in the constructor.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgecomercial.model.facades.FormacaoCargaSPBean;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

import org.jdom.Element;

/**
 * An instance holds one JDBC wrapper, the facade, the parameters read at construction and the
 * collections filled by confirmaNota. Nothing ever clears those collections, so reusing an
 * instance mixes the results of several generations.
 */
public class FormacaoCargaHelper {
	
	/**
	 * Mutable filter bean read by adicionaFiltroOrdemCarga and montaQueryConsultaOrdemCarga. Null
	 * reference fields add no condition. The boolean flags do not simply switch filters off: for
	 * example, exibPedNaoConf left false still adds the STATUSNOTA = 'L' condition.
	 */
	public static class ConfiguracaoOrdemCarga {
		
		private BigDecimal  codCid, codEmp, codReg, codTipOper, codTransportadora, codVend, ordemCarga;
		private Timestamp   dtNegFim, dtNegIni;
		/**
		 * The endX flags pick which partner address the grid shows. The other three flags change
		 * the status, pending and period conditions.
		 */
		private boolean 	endPrincipal, endRecebimento, endTrabalho, exibirSoPedPendentes, filtrarDtVal, exibPedNaoConf;
		private String      tipMov;
		
		public BigDecimal getCodCid() {
			return codCid;
		}
		public BigDecimal getCodEmp() {
			return codEmp;
		}
		public BigDecimal getCodReg() {
			return codReg;
		}
		public BigDecimal getCodTipOper() {
			return codTipOper;
		}
		public BigDecimal getCodTransportadora() {
			return codTransportadora;
		}
		public BigDecimal getCodVend() {
			return codVend;
		}
		public Timestamp getDtNegFim() {
			return dtNegFim;
		}
		public Timestamp getDtNegIni() {
			return dtNegIni;
		}
		public BigDecimal getOrdemCarga() {
			return ordemCarga;
		}
		public String getTipMov() {
			return tipMov;
		}
		public boolean isEndPrincipal() {
			return endPrincipal;
		}
		public boolean isEndRecebimento() {
			return endRecebimento;
		}
		public boolean isEndTrabalho() {
			return endTrabalho;
		}
		public boolean isExibPedNaoConf() {
			return exibPedNaoConf;
		}
		public boolean isExibirSoPedPendentes() {
			return exibirSoPedPendentes;
		}
		public boolean isFiltrarDtVal() {
			return filtrarDtVal;
		}
		public void setCodCid(BigDecimal codCid) {
			this.codCid = codCid;
		}
		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}
		public void setCodReg(BigDecimal codReg) {
			this.codReg = codReg;
		}
		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}
		public void setCodTransportadora(BigDecimal codTransportadora) {
			this.codTransportadora = codTransportadora;
		}
		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}
		public void setDtNegFim(Timestamp dtNegFim) {
			this.dtNegFim = dtNegFim;
		}
		public void setDtNegIni(Timestamp dtNegIni) {
			this.dtNegIni = dtNegIni;
		}
		public void setEndPrincipal(boolean endPrincipal) {
			this.endPrincipal = endPrincipal;
		}
		public void setEndRecebimento(boolean endRecebimento) {
			this.endRecebimento = endRecebimento;
		}
		public void setEndTrabalho(boolean endTrabalho) {
			this.endTrabalho = endTrabalho;
		}
		public void setExibPedNaoConf(boolean exibPedNaoConf) {
			this.exibPedNaoConf = exibPedNaoConf;
		}
		public void setExibirSoPedPendentes(boolean exibirSoPedPendentes) {
			this.exibirSoPedPendentes = exibirSoPedPendentes;
		}
		public void setFiltrarDtVal(boolean filtrarDtVal) {
			this.filtrarDtVal = filtrarDtVal;
		}
		public void setOrdemCarga(BigDecimal ordemCarga) {
			this.ordemCarga = ordemCarga;
		}
		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

	}

    /**
     * Precision of 64 digits with HALF_UP rounding, used for every quantity times unit price
     * product. Box and price values therefore multiply exactly, e.g. 3 × 12.50 = 37.50.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

    /**
     * Link type written into AutoRelacionamentoTgfcab by inserirTGFCABLIG. The same value is
     * searched for there to stop a source note from getting a second CN48 note.
     */
    private static String TIPO_LIGACAO_CAB_CN48 = "CN48";

    /**
     * Reads only the three address flags and the two dates from the required "formacaoCarga"
     * child. All other fields keep their defaults, so with this config adicionaFiltroOrdemCarga
     * adds only the DTNEG period and the STATUSNOTA = 'L' condition, because tipMov is null and
     * exibPedNaoConf is false.
     */
    public static ConfiguracaoOrdemCarga buildConfigurationFromRequest(Element requestBodyElement) throws Exception {
        Element formacaoCargaElem = XMLUtils.getRequiredChild(requestBodyElement, "formacaoCarga");
        ConfiguracaoOrdemCarga cfg = new ConfiguracaoOrdemCarga();
        cfg.setEndPrincipal(XMLUtils.getAttributeAsBoolean(formacaoCargaElem, "endPrincipal"));
        cfg.setEndTrabalho(XMLUtils.getAttributeAsBoolean(formacaoCargaElem, "endTrabalho"));
        cfg.setEndRecebimento(XMLUtils.getAttributeAsBoolean(formacaoCargaElem, "endRecebimento"));
        cfg.setDtNegIni(XMLUtils.getAttributeAsTimestamp(formacaoCargaElem, "dtNegIni"));
        cfg.setDtNegFim(XMLUtils.getAttributeAsTimestamp(formacaoCargaElem, "dtNegFim"));
        return cfg;
    }
    

    /**
     * CN48 parameters, each zero when unset: the primary key of the model note header, the box
     * product, and the contact profile that lets a partner receive its own note.
     */
    private BigDecimal paramCodPerfilCN48, paramCodProdCN48, paramModNotaCN48;

    /**
     * Filled by confirmaNota, together with the three collections below, and returned as is by the
     * getters.
     */
    private Collection<ImpressaoSolicitada> impressoesSolicitadas;

    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;

    private Collection<String> mensagens;

    private Collection<BigDecimal> notasImpressaoOpcional;

    /**
     * Must be set before buildOrdemCargaGridProvider; a null value makes adicionaFiltroOrdemCarga
     * raise COM_E00397.
     */
    private ConfiguracaoOrdemCarga cfg;

    private EntityFacade dwfEntityFacade;

    private JdbcWrapper jdbcWrapper;

    /**
     * Read once in inicializaParametros; they choose the name columns, the company mapping in
     * getCodEmp2 and the per-company product use.
     */
    private boolean paramApresentaRazao, paramDesprezarEmpresa, paramImpostosPorEmpresa;

    /**
     * Parameters are loaded here, so later parameter changes are not seen by an existing instance.
     */
    public FormacaoCargaHelper(JdbcWrapper jdbcWrapper) throws Exception {
        this.jdbcWrapper = jdbcWrapper;
        this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        impressoesSolicitadas = new ArrayList<>();
        liberacoesSolicitadas = new ArrayList<>();
        notasImpressaoOpcional = new ArrayList<>();
        mensagens = new ArrayList<>();
        inicializaParametros();
    }

    /**
     * Emits one ordemCarga element per result row, with one child per column label plus a built
     * ENDERECO child. The statement is released in the finally block even when a column fails to
     * convert.
     */
    public Element buildOrdemCargaGridProvider() throws Exception {
        Element ordensCargaElement = new Element("ordensCarga");
        NativeSql sql = montaQueryConsultaOrdemCarga();
        try {
        ResultSet rset = sql.executeQuery();
        ResultSetMetaData rsetMetaData = rset.getMetaData();
        // Column labels are read once from the metadata, so every row gets the same child names in
        // the same order.
        Collection<String> columnNames = new ArrayList<>();
        for (int i = 1; i <= rsetMetaData.getColumnCount(); i++) {
            columnNames.add(rsetMetaData.getColumnLabel(i));
        }
        while (rset.next()) {
            Element ordemCargaElement = new Element("ordemCarga");
            for (String columnName : columnNames) {
                try {
                    XMLUtils.addContentElement(ordemCargaElement, columnName, rset);
                } catch (Exception e) {
                    // The failing column is registered with its value read as a timestamp, which
                    // points at date columns as the usual cause.
                    throw SKError.registry(TSLevel.ERROR, "COM_E00393", new Exception("columnName=" + columnName + ", value='" + rset.getTimestamp(columnName) + "'."));
                }
            }
            // Joins TIPO, NOMEEND and NUMEND, and adds " - COMPLEMENTO" only when the complement
            // is not empty. For example, AV, BRASIL, 100 and SALA 2 give "AV BRASIL, 100 - SALA
            // 2"; with an empty complement the result is "AV BRASIL, 100".
            XMLUtils.addContentElement(ordemCargaElement, "ENDERECO", rset.getString("TIPO") + " " + rset.getString("NOMEEND") + ", " + rset.getString("NUMEND") + (StringUtils.getEmptyAsNull(rset.getString("COMPLEMENTO")) == null ? "" : " - " + rset.getString("COMPLEMENTO")));
            ordensCargaElement.addContent(ordemCargaElement);
        }
        return ordensCargaElement;
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    @SuppressWarnings("deprecation")
	public void confirmaNota(final BigDecimal nuNota) throws Exception {
    	JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
                    ConfirmacaoNotaHelper.confirmarNota(nuNota, barramento);
                    // Counts as optional only when the attribute is present and holds true; a
                    // missing attribute leaves the note out of notasImpressaoOpcional.
                    boolean ehImpressaoOpcional = (barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional") != null) && ((Boolean) barramento.getAttribute("br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper.Impressao.Opcional")).booleanValue();
                    if (ehImpressaoOpcional) {
                        notasImpressaoOpcional.add(nuNota);
                    }
                    impressoesSolicitadas.addAll(barramento.getImpressoesSolicitadas());
                    liberacoesSolicitadas.addAll(barramento.getLiberacoesSolicitadas());
                    // Messages are stored through toString, so callers get plain text whatever
                    // type the bus returns.
                    Iterator<?> ite = barramento.getMensagens().iterator();
                    while (ite.hasNext()) {
                        Object msg = ite.next();
                        mensagens.add(msg.toString());
                    }
                }
            });
        } finally {
            // The session is closed in finally, so it is released even when confirmation throws.
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds a single CN48 note for the whole load order, addressed to the carrier, with one item
     * per source note. For example, note 101 (origin partner 5, 3 boxes) and note 102 (origin
     * partner 7, 2 boxes) give PAR1=5, VOL1=3, PAR2=7, VOL2=2, a sequence of 2 and a total of 5
     * boxes.
     */
    public void gerarNotasCN48Ordem(BigDecimal codEmp, BigDecimal ordemCarga, String tipMov) throws Exception {
        // The total adds intValue of each box count, which drops fractions (2.5 adds 2), while the
        // VOLn entries keep the full value.
        int qtdCaixasMotorista = 0;
        NativeSql queNotas = getQueNotas(codEmp, ordemCarga, tipMov);
        DynamicVO ordemCargaVO = getOrdemCargaVO(codEmp, ordemCarga);
        // Keys PARn and VOLn share the counter sequencia, so inserirNotaCN48 can rebuild item n
        // from the pair.
        Map<String, Object> listaParceirosOrigem = new HashMap<>();
        // A set, so a note number seen twice is linked only once.
        Collection<BigDecimal> notasOrigemMotorista = new HashSet<>();
        // Prepared once and rebound for each note; cleanParameters before each binding keeps the
        // old NUNOTA from leaking into the next query.
        NativeSql queIteCN48 = getQueIteCN48();
        try {
        ResultSet rset = queNotas.executeQuery();
        boolean temNotas = false;
        int sequencia = 0;
        while (rset.next()) {
            temNotas = true;
            // A blank origin partner aborts the whole run before any note is inserted, because
            // insertion happens only after the loop.
            if (rset.getObject("CODPARCORIG") == null) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00394", new Exception("Nota número único " + rset.getInt("NUNOTA") + ": encontrado um parceiro de origem em branco e isto não é permitido para este tipo de nota."));
            } else {
                sequencia++;
                listaParceirosOrigem.put("PAR" + sequencia, rset.getBigDecimal("CODPARCORIG"));
            }
            queIteCN48.cleanParameters();
            queIteCN48.setNamedParameter("NUNOTA", rset.getBigDecimal("NUNOTA"));
            ResultSet rsetCN48 = queIteCN48.executeQuery();
            BigDecimal qtdCx = BigDecimal.ZERO;
            // SUM always yields one row; it holds null when no item qualifies, and getValueOrZero
            // turns that into zero.
            if (rsetCN48.next()) {
                qtdCx = BigDecimalUtil.getValueOrZero(rsetCN48.getBigDecimal("AD_QTDCX"));
            }
            // The inner result set is closed on every pass so open cursors do not pile up during
            // the loop.
            rsetCN48.close();
            listaParceirosOrigem.put("VOL" + sequencia, qtdCx);
            notasOrigemMotorista.add(rset.getBigDecimal("NUNOTA"));
            qtdCaixasMotorista += qtdCx.intValue();
        }
        // An order with no matching notes is an error, unlike an order whose notes all have zero
        // boxes.
        if (!temNotas) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00395", new Exception("Nenhuma nota foi encontrada."));
        }
        // With a total of zero boxes no note is created and no error is raised.
        if (qtdCaixasMotorista > 0) {
            // The order's DTPREVSAIDA becomes the note's DTNEG; getOrdemCargaVO has already
            // ensured it is not null.
            inserirNotaCN48(notasOrigemMotorista, listaParceirosOrigem, ordemCargaVO.asBigDecimal("CODPARCTRANSP"), ordemCargaVO.asBigDecimal("CODVEICULO"), BigDecimal.valueOf(qtdCaixasMotorista), sequencia, ordemCargaVO.asTimestamp("DTPREVSAIDA"));
        }
        } finally {
            // Both statements are released in finally, whether generation succeeds or fails.
            NativeSql.releaseResources(queIteCN48);
            NativeSql.releaseResources(queNotas);
        }
    }

    /**
     * Notes whose destination partner has the CN48 contact profile get their own note, addressed
     * to that partner. The boxes of every other note are pooled into one carrier note. For
     * example, note 101 to partner 9 (profile, 4 boxes) yields a note for 9 with 4 boxes, and
     * notes 102 and 103 to partner 11 (no profile, 2 and 1 boxes) yield one carrier note with 3
     * boxes linked to both.
     */
    public void gerarNotasCN48Parceiro(BigDecimal codEmp, BigDecimal ordemCarga, String tipMov) throws Exception {
        int qtdCaixasMotorista = 0;
        NativeSql queNotas = getQueNotas(codEmp, ordemCarga, tipMov);
        DynamicVO ordemCargaVO = getOrdemCargaVO(codEmp, ordemCarga);
        Collection<BigDecimal> listaNotasOrigem = new HashSet<>();
        Collection<BigDecimal> notasOrigemMotorista = new HashSet<>();
        NativeSql queIteCN48 = getQueIteCN48();
        try {
        ResultSet rset = queNotas.executeQuery();
        boolean temNotas = false;
        while (rset.next()) {
            temNotas = true;
            queIteCN48.cleanParameters();
            queIteCN48.setNamedParameter("NUNOTA", rset.getBigDecimal("NUNOTA"));
            ResultSet rsetCN48 = queIteCN48.executeQuery();
            BigDecimal qtdCx = BigDecimal.ZERO;
            if (rsetCN48.next()) {
                qtdCx = BigDecimalUtil.getValueOrZero(rsetCN48.getBigDecimal("AD_QTDCX"));
            }
            rsetCN48.close();
            if (podeFicarCN48(rset.getBigDecimal("CODPARCDEST"))) {
                // The set is reused for each partner note, so it is cleared first to link only the
                // current source note.
                listaNotasOrigem.clear();
                listaNotasOrigem.add(rset.getBigDecimal("NUNOTA"));
                // A null partner map with zero partners makes inserirNotaCN48 write a single item
                // carrying the whole box count.
                inserirNotaCN48(listaNotasOrigem, null, rset.getBigDecimal("CODPARCDEST"), ordemCargaVO.asBigDecimal("CODVEICULO"), qtdCx, 0, ordemCargaVO.asTimestamp("DTPREVSAIDA"));
            } else {
                notasOrigemMotorista.add(rset.getBigDecimal("NUNOTA"));
                qtdCaixasMotorista += qtdCx.intValue();
            }
        }
        if (!temNotas) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00396", new Exception("Nenhuma nota foi encontrada."));
        }
        // The pooled carrier note is created only after the loop, once all non-profile notes are
        // summed.
        if (qtdCaixasMotorista > 0) {
            inserirNotaCN48(notasOrigemMotorista, null, ordemCargaVO.asBigDecimal("CODPARCTRANSP"), ordemCargaVO.asBigDecimal("CODVEICULO"), BigDecimal.valueOf(qtdCaixasMotorista), 0, ordemCargaVO.asTimestamp("DTPREVSAIDA"));
        }
        } finally {
            NativeSql.releaseResources(queIteCN48);
            NativeSql.releaseResources(queNotas);
        }
    }

    /**
     * This getter and the three below return the live internal collections, so a caller that
     * changes them changes the helper's state.
     */
    public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
        return impressoesSolicitadas;
    }

    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
        return liberacoesSolicitadas;
    }

    public Collection<String> getMensagens() {
        return mensagens;
    }

    public Collection<BigDecimal> getNotasImpressaoOpcional() {
        return notasImpressaoOpcional;
    }

    /**
     * Must be called before buildOrdemCargaGridProvider; buildConfigurationFromRequest is one way
     * to get a value.
     */
    public void setConfiguracaoOrdemCarga(ConfiguracaoOrdemCarga cfg) {
        this.cfg = cfg;
    }

    /**
     * Appends AND conditions to SQL already loaded, so the loaded text must end where an AND
     * clause is valid. Values are bound as named parameters; only the period column name is
     * concatenated, and it comes from a fixed choice of two.
     */
    private void adicionaFiltroOrdemCarga(NativeSql sql) throws Exception {
        if (cfg == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00397", new Exception("Erro interno: um filtro deve ser informado."));
        }
        // The period is checked only when both ends are given. Equal start and end pass.
        if ((cfg.getDtNegIni() != null) && (cfg.getDtNegFim() != null) && (cfg.getDtNegFim().getTime() < cfg.getDtNegIni().getTime())) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00398", new Exception("Período Inválido."));
        }
        if (cfg.getCodEmp() != null) {
            sql.appendSql(" AND CAB.CODEMP = :CODEMP ");
            sql.setNamedParameter("CODEMP", cfg.getCodEmp());
        }
        if (cfg.getCodTipOper() != null) {
            sql.appendSql(" AND CAB.CODTIPOPER = :CODTIPOPER ");
            sql.setNamedParameter("CODTIPOPER", cfg.getCodTipOper());
        }
        if (StringUtils.getEmptyAsNull(cfg.getTipMov()) != null) {
            sql.appendSql(" AND CAB.TIPMOV = :TIPMOV ");
            sql.setNamedParameter("TIPMOV", cfg.getTipMov());
        }
        // Adds STATUSNOTA = 'L' unless tipMov is V or T, or tipMov is P with exibPedNaoConf set.
        // For example, P with the flag set gives no status filter, P without it or a null tipMov
        // gives the filter, and V never gets it.
        if ((!cfg.isExibPedNaoConf() || !"P".equals(cfg.getTipMov())) && !"V".equals(cfg.getTipMov()) && !"T".equals(cfg.getTipMov())) {
            sql.appendSql(" AND CAB.STATUSNOTA = 'L' ");
        }
        // The pending filter applies only to P; the flag is ignored for other types.
        if (cfg.isExibirSoPedPendentes() && "P".equals(cfg.getTipMov())) {
            sql.appendSql(" AND CAB.PENDENTE = 'S' ");
        }
        if (cfg.getCodTransportadora() != null) {
            sql.appendSql(" AND CAB.CODPARCTRANSP = :CODPARCTRANSP ");
            sql.setNamedParameter("CODPARCTRANSP", cfg.getCodTransportadora());
        }
        if (cfg.getCodReg() != null) {
            sql.appendSql(" AND PAR.CODREG = :CODREG ");
            sql.setNamedParameter("CODREG", cfg.getCodReg());
        }
        // The bind names DTNEGINI and DTNEGFIM are kept even when the period is applied to DTVAL.
        String campoPeriodo = null;
        if (cfg.isFiltrarDtVal()) {
            campoPeriodo = "CAB.DTVAL";
        } else {
            campoPeriodo = "CAB.DTNEG";
        }
        if (cfg.getDtNegIni() != null) {
            sql.appendSql(" AND " + campoPeriodo + " >= :DTNEGINI ");
            sql.setNamedParameter("DTNEGINI", cfg.getDtNegIni());
        }
        if (cfg.getDtNegFim() != null) {
            sql.appendSql(" AND " + campoPeriodo + " <= :DTNEGFIM ");
            sql.setNamedParameter("DTNEGFIM", cfg.getDtNegFim());
        }
    }

    /**
     * Returns codEmp unchanged unless paramDesprezarEmpresa is set. When it is set, evaluates the
     * SQL expression held in the "com.ordemcarga.filtroemp" parameter with :CODEMP bound, and
     * returns the first column as the mapped company. An empty parameter raises COM_E00399.
     */
    private BigDecimal getCodEmp2(BigDecimal codEmp) throws Exception {
        if (paramDesprezarEmpresa) {
            String paramFilEmpresa = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.ordemcarga.filtroemp"));
            if (paramFilEmpresa != null) {
                NativeSql sql = null;
                try {
                    sql = new NativeSql(jdbcWrapper);
                    // The expression is selected from the single-row DUAL table, so it must
                    // produce a scalar value for one row.
                    sql.appendSql("SELECT (" + paramFilEmpresa + ") FROM DUAL");
                    sql.setNamedParameter("CODEMP", codEmp);
                    ResultSet rset = sql.executeQuery();
                    if (!rset.next()) {
                        throw SKError.registry(TSLevel.ERROR, "COM_E00401", (IllegalStateException) new IllegalStateException("Erro SNK9898: verifique sintaxe do parametro 'OCFILTROEMP'"));
                    }
                    return rset.getBigDecimal(1);
                } catch (Exception e) {
                    // This catch also wraps the COM_E00401 raised above, so callers see COM_E00400
                    // for any failure in the evaluation.
                    throw SKError.registry(TSLevel.ERROR, "COM_E00400", (IllegalStateException) new IllegalStateException(e));
                } finally {
                    NativeSql.releaseResources(sql);
                }
            } else {
                throw SKError.registry(TSLevel.ERROR, "COM_E00399", (IllegalStateException) new IllegalStateException("Erro SNK9898: Configuração não suportada. Favor entrar em contato com nosso suporte"));
            }
        }
        return codEmp;
    }

    /**
     * Tries the order under codEmp first and then under the company mapped by getCodEmp2. The
     * error message shows the original codEmp. DTPREVSAIDA is required because both generators use
     * it as the CN48 note date.
     */
    private DynamicVO getOrdemCargaVO(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
        DynamicVO ordemCargaVO = null;
        try {
            ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { codEmp, ordemCarga });
        } catch (FinderException ex) {
            try {
                ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { getCodEmp2(codEmp), ordemCarga });
            } catch (FinderException e) {
                throw SKError.registry(TSLevel.ERROR, "COM_E00402", new Exception("A ordem de carga " + ordemCarga + " não existe para a empresa " + codEmp + "."));
            }
        }
        if (ordemCargaVO.getProperty("DTPREVSAIDA") == null) {
            throw SKError.registry(TSLevel.ERROR, "COM_E00403", new Exception("A data prevista de saída da ordem de carga deve ser preenchida."));
        }
        return ordemCargaVO;
    }

    /**
     * Sums AD_QTDCX over the note's items with a positive SEQUENCIA and positive boxes; callers
     * bind NUNOTA before each run.
     */
    private NativeSql getQueIteCN48() {
        NativeSql queITECN48 = new NativeSql(jdbcWrapper);
        queITECN48.appendSql(" SELECT ");
        queITECN48.appendSql("   SUM(AD_QTDCX * 1.0) AS AD_QTDCX ");
        queITECN48.appendSql(" FROM ");
        queITECN48.appendSql("   TGFITE ");
        queITECN48.appendSql(" WHERE ");
        queITECN48.appendSql("   NUNOTA = :NUNOTA AND ");
        queITECN48.appendSql("   SEQUENCIA > 0 AND ");
        queITECN48.appendSql("   AD_QTDCX > 0 ");
        return queITECN48;
    }

    /**
     * Selects the notes of one load order whose company is either codEmp or its mapped company.
     * When no mapping applies, both sides of the OR carry the same value. Company values are
     * appended as literals and the rest are bound. Notes with a null or non-positive SEQCARGA are
     * left out.
     */
    private NativeSql getQueNotas(final BigDecimal codEmp, final BigDecimal ordemCarga, final String tipMov) throws Exception {
        String campo = "ORD.CODEMP = ";
        NativeSql queNotas = new NativeSql(jdbcWrapper);
        queNotas.loadSql(FormacaoCargaHelper.class, "queNotas.sql");
        queNotas.getSqlBuf().append(" AND ( ").append(campo).append(codEmp);
        queNotas.getSqlBuf().append(" OR ").append(campo).append(getCodEmp2(codEmp)).append(")");
        queNotas.getSqlBuf().append(" AND ORD.ORDEMCARGA = :ORDEMCARGA ");
        if (StringUtils.getEmptyAsNull(tipMov) != null) {
            queNotas.getSqlBuf().append(" AND CAB.TIPMOV = :TIPMOV ");
            queNotas.setNamedParameter("TIPMOV", tipMov);
        }
        queNotas.getSqlBuf().append(" AND CAB.SEQCARGA IS NOT NULL AND CAB.SEQCARGA > 0 ");
        queNotas.getSqlBuf().append(" AND TPO.CODMODDOC <> 8 ");
        // The GROUP BY list is added here, so under SQL grouping rules the select list in
        // queNotas.sql can use only these expressions or aggregates.
        queNotas.getSqlBuf().append(" GROUP BY CAB.SEQCARGA ");
        queNotas.getSqlBuf().append(" ,CAB.NUNOTA ");
        queNotas.getSqlBuf().append(" ,EMP.CODPARC ");
        queNotas.getSqlBuf().append(" ,EMP.CODCID ");
        queNotas.getSqlBuf().append(" ,ORD.CODPARCORIG ");
        queNotas.getSqlBuf().append(" ,PARORIG.CODCID ");
        queNotas.getSqlBuf().append(" ,CAB.CODPARC ");
        queNotas.getSqlBuf().append(" ,PAR.CODCID ");
        queNotas.getSqlBuf().append(" ,ORD.CODPARCDEST ");
        queNotas.getSqlBuf().append(" ,PARDEST.CODCID ");
        queNotas.getSqlBuf().append(" ,CAB.TIPFRETE ");
        queNotas.getSqlBuf().append(" ,CAB.VLRFRETE ");
        queNotas.getSqlBuf().append(" ,CAB.PESO ");
        queNotas.getSqlBuf().append(" ,CAB.VLRNOTA ");
        queNotas.getSqlBuf().append(" ,CAB.CODVEICULO ");
        queNotas.getSqlBuf().append(" ,ORD.DTINIC ");
        queNotas.getSqlBuf().append(" ,CAB.CODEMP ");
        queNotas.getSqlBuf().append(" ,CAB.ORDEMCARGA ");
        queNotas.getSqlBuf().append(" ,CAB.DTNEG ");
        queNotas.getSqlBuf().append(" ,CAB.QTDVOL ");
        queNotas.getSqlBuf().append(" ,CPL.CODCIDENTREGA ");
        queNotas.getSqlBuf().append(" ,CAB.VLRFRETECPL ");
        queNotas.getSqlBuf().append(" ,CAB.CODTIPOPER ");
        queNotas.getSqlBuf().append(" ,TPO.CALCICMS ");
        queNotas.getSqlBuf().append(" ,PAR.IPIINCICMS ");
        queNotas.getSqlBuf().append(" ,TPO.SOMASUBST ");
        queNotas.getSqlBuf().append(" ,TPO.PRECIFICA ");
        queNotas.getSqlBuf().append(" ,CAB.STATUSNOTA ");
        queNotas.getSqlBuf().append(" ,CAB.DTENTSAI ");
        queNotas.getSqlBuf().append(" ,CAB.DTMOV ");
        queNotas.getSqlBuf().append(" ,CAB.DTFATUR ");
        // Ordering by SEQCARGA fixes the order in which gerarNotasCN48Ordem numbers PARn and VOLn,
        // and so the item sequences.
        queNotas.getSqlBuf().append(" ORDER BY CAB.SEQCARGA ");
        queNotas.setNamedParameter("ORDEMCARGA", ordemCarga);
        return queNotas;
    }

    /**
     * Uses the company-specific product use when paramImpostosPorEmpresa is set and a company
     * record exists. Otherwise it falls back to the product's own USOPROD. A FinderException on
     * the company record only means there is no override.
     */
    private String getUsoProd(BigDecimal codEmp, BigDecimal codProd) throws Exception {
        DynamicVO pemVO = null;
        try {
            pemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[] { codEmp, codProd });
        } catch (FinderException e) {
        }
        if ((paramImpostosPorEmpresa) && (pemVO != null)) {
            return pemVO.asString("USOPROD");
        }
        DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
        return prodVO.asString("USOPROD");
    }

    private void inicializaParametros() throws Exception {
        // Any nonzero value makes the grid group by RAZAOSOCIAL instead of NOMEPARC; a missing
        // value counts as zero.
        paramApresentaRazao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social")).intValue() != 0;
        // The Boolean result is unboxed, so a null parameter value here or at the last line throws
        // NullPointerException at construction.
        paramDesprezarEmpresa = (Boolean) MGECoreParameter.getParameter("com.despreza.empresa.frete");
        // Missing numeric CN48 parameters become zero instead of null, and are used as keys in
        // that form.
        paramModNotaCN48 = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.modelo.nota.saida.caixas.cn48"));
        paramCodProdCN48 = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.codprod.caixas.cn48"));
        paramCodPerfilCN48 = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.codperfil.caixas.cn48"));
        paramImpostosPorEmpresa = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
    }

    @SuppressWarnings("deprecation")
	private void inserirNotaCN48(final Collection<BigDecimal> nuNotasOrigem, final Map<String, Object> parceirosOrigem, BigDecimal codParc, BigDecimal codVeiculo, BigDecimal qtdCaixas, final int qtdParceiros, final Timestamp dtNeg) throws Exception {
    	JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            DynamicVO cabModNotaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { paramModNotaCN48 });
            // dia seguinte a data de negociacao (campo 5 = dia)
            Timestamp posDtNeg = new Timestamp(TimeUtils.add(TimeUtils.clearTime(dtNeg.getTime()), 1, 5));
            // Operation and negotiation types are looked up as valid on the day after dtNeg, and
            // their DHALTER is copied so the note refers to that version.
            DynamicVO topVO = ComercialUtils.getTipoOperacao(cabModNotaVO.asBigDecimal("CODTIPOPER"), posDtNeg);
            DynamicVO tpvVO = ComercialUtils.getTipoNegociacao(cabModNotaVO.asBigDecimal("CODTIPVENDA"), posDtNeg);
            DynamicVO notaVO = ComercialUtils.duplicar("CabecalhoNota", cabModNotaVO);
            // The key is cleared so creation assigns a new note number, which is read back from
            // the created entity.
            notaVO.setProperty("NUNOTA", null);
            notaVO.setProperty("CODPARC", codParc);
            notaVO.setProperty("CODVEICULO", codVeiculo);
            notaVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            // DTNEG is the order's planned departure, while DTMOV is today and DTENTSAI copies the
            // model note's DTMOV.
            notaVO.setProperty("DTNEG", dtNeg);
            notaVO.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
            notaVO.setProperty("DHTIPVENDA", tpvVO.asTimestamp("DHALTER"));
            notaVO.setProperty("TIPMOV", topVO.asString("TIPMOV"));
            notaVO.setProperty("DTMOV", new Timestamp(TimeUtils.getToday()));
            notaVO.setProperty("DTENTSAI", cabModNotaVO.asTimestamp("DTMOV"));
            notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(new Timestamp(System.currentTimeMillis())));
            // One item value object is reused for every item created below; each createEntity call
            // takes its current field values.
            final DynamicVO itemCN48VO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
            BigDecimal vlrUnit = BigDecimal.ZERO;
            // A cost-price flag that is one of the listed letters prices the box at cost.
            // Otherwise the price table is tried.
            if ((StringUtils.getEmptyAsNull(topVO.asString("USARPRECOCUSTO")) != null) && ("R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) != -1)) {
                vlrUnit = ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"), " ", notaVO.asBigDecimal("CODEMP"), BigDecimal.ZERO, paramCodProdCN48);
            } else {
                // A failure to resolve the price table is absorbed: NUTAB becomes null and the
                // unit price stays zero.
                try {
                    itemCN48VO.setProperty("NUTAB", ComercialUtils.getNumeroUnicoTabela(notaVO.asBigDecimal("CODEMP"), codParc, notaVO.asBigDecimal("CODVEND"), notaVO.asBigDecimal("CODTIPVENDA"), BigDecimal.ZERO, dtNeg));
                } catch (Exception e) {
                    itemCN48VO.setProperty("NUTAB", null);
                }
                if (itemCN48VO.getProperty("NUTAB") != null) {
                    vlrUnit = ComercialUtils.obtemPreco2(itemCN48VO.asBigDecimal("NUTAB"), paramCodProdCN48, dtNeg);
                }
            }
            // Header value is total boxes times unit price, e.g. 5 boxes at 2.40 give 12.00.
            notaVO.setProperty("VLRNOTA", qtdCaixas.multiply(vlrUnit, mathCtx));
            Transaction tx = null;
            try {
                tx = hnd.beginTransaction();
                PersistentLocalEntity notaCN48Entity = dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) notaVO);
                notaVO = (DynamicVO) notaCN48Entity.getValueObject();
                // Links every source note before the items are written. A source note that already
                // has a CN48 link throws here, and the catch below rolls the new header back.
                inserirTGFCABLIG(nuNotasOrigem, notaVO.asBigDecimal("NUNOTA"));
                BigDecimal atualEst = null;
                // B maps to -1, N to 0, and any other value, null included, to 1.
                if ("B".equals(topVO.asString("ATUALEST"))) {
                    atualEst = BigDecimal.valueOf(-1);
                } else if ("N".equals(topVO.asString("ATUALEST"))) {
                    atualEst = BigDecimal.ZERO;
                } else {
                    atualEst = BigDecimal.ONE;
                }
                DynamicVO prodCN48VO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { paramCodProdCN48 });
                itemCN48VO.setProperty("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
                itemCN48VO.setProperty("CODEMP", notaVO.asBigDecimal("CODEMP"));
                itemCN48VO.setProperty("CODPROD", paramCodProdCN48);
                itemCN48VO.setProperty("USOPROD", getUsoProd(notaVO.asBigDecimal("CODEMP"), paramCodProdCN48));
                itemCN48VO.setProperty("VLRUNIT", vlrUnit);
                itemCN48VO.setProperty("PENDENTE", "N");
                itemCN48VO.setProperty("CODVOL", prodCN48VO.asString("CODVOL"));
                itemCN48VO.setProperty("ATUALESTOQUE", atualEst);
                itemCN48VO.setProperty("STATUSNOTA", "A");
                // Writes one item per origin partner, with SEQUENCIA n, QTDNEG from VOLn and
                // CONTROLE from PARn. Continuing the example at 2.40: item 1 has 3 boxes for
                // partner 5 worth 7.20, and item 2 has 2 boxes for partner 7 worth 4.80, adding up
                // to VLRNOTA 12.00.
                if ((parceirosOrigem != null) && !parceirosOrigem.isEmpty()) {
                    for (int i = 1; i <= qtdParceiros; i++) {
                        itemCN48VO.setProperty("SEQUENCIA", BigDecimal.valueOf(i));
                        itemCN48VO.setProperty("QTDNEG", parceirosOrigem.get("VOL" + i));
                        itemCN48VO.setProperty("VLRTOT", itemCN48VO.asBigDecimal("QTDNEG").multiply(itemCN48VO.asBigDecimal("VLRUNIT"), mathCtx));
                        itemCN48VO.setProperty("CONTROLE", parceirosOrigem.get("PAR" + i));
                        dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemCN48VO);
                    }
                } else {
                    // Without origin partners, a single item carries the whole box count with a
                    // blank CONTROLE.
                    itemCN48VO.setProperty("SEQUENCIA", BigDecimal.ONE);
                    itemCN48VO.setProperty("QTDNEG", qtdCaixas);
                    itemCN48VO.setProperty("VLRTOT", qtdCaixas.multiply(vlrUnit, mathCtx));
                    itemCN48VO.setProperty("CONTROLE", " ");
                    dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemCN48VO);
                }
                tx.commit();
            } catch (Exception e) {
                // tx is null when beginTransaction itself failed, so there is nothing to roll
                // back.
                if (tx != null) {
                    tx.rollback();
                }
                throw e;
            }
            // Runs after the commit so that confirmation sees the stored note and its items.
            confirmaNota(notaVO.asBigDecimal("NUNOTA"));
        } finally {
        	JapeSession.close(hnd);
        }
    }

    /**
     * Each source note may have at most one CN48 link. An existing one stops the run and reports
     * the number of the note already generated. Links written earlier in the loop are undone by
     * the caller's rollback.
     */
    private void inserirTGFCABLIG(Collection<BigDecimal> notasOrigem, BigDecimal nuNota) throws Exception {
        for (BigDecimal nuNotaOrig : notasOrigem) {
            Collection<?> autoRelacionamentosCab = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AutoRelacionamentoTgfcab", "this.NUNOTAORIG = ? AND this.TIPO = ?", new Object[] { nuNotaOrig, TIPO_LIGACAO_CAB_CN48 }));
            if (!autoRelacionamentosCab.isEmpty()) {
                DynamicVO autoRelCabVO = (DynamicVO) autoRelacionamentosCab.iterator().next();
                throw SKError.registry(TSLevel.ERROR, "COM_E00404", new Exception("Não foi possível gerar a nota de caixa CN48. Já existe uma nota gerada de número único " + autoRelCabVO.asBigDecimal("NUNOTA") + "."));
            }
            DynamicVO newAutoRelCabVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AutoRelacionamentoTgfcab");
            newAutoRelCabVO.setProperty("NUNOTA", nuNota);
            newAutoRelCabVO.setProperty("NUNOTAORIG", nuNotaOrig);
            newAutoRelCabVO.setProperty("TIPO", TIPO_LIGACAO_CAB_CN48);
            dwfEntityFacade.createEntity("AutoRelacionamentoTgfcab", (EntityVO) newAutoRelCabVO);
        }
    }

    /**
     * Loads the base query, adds the filters and the GROUP BY. When endPrincipal is off, it also
     * swaps the partner address columns for another address kind.
     */
    private NativeSql montaQueryConsultaOrdemCarga() throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper);
        sql.loadSql(FormacaoCargaSPBean.class, "queNotasFormacaoCarga.sql");
        adicionaFiltroOrdemCarga(sql);
        sql.appendSql(" GROUP BY CAB.CODEMP, CAB.CODEMPNEGOC, CAB.NUNOTA, CAB.NUMNOTA, ");
        sql.appendSql("   CAB.SERIENOTA, CAB.DTNEG, CAB.DTENTSAI, CAB.CODPARC, CAB.CODPARCTRANSP,");
        sql.appendSql("   CAB.ORDEMCARGA, CAB.SEQCARGA, CAB.VLRNOTA, CAB.VLRFRETE,");
        sql.appendSql("   CAB.CODTIPOPER, CAB.STATUSNOTA, CAB.PENDENTE, CAB.TIPMOV,");
        // The partner and carrier name columns in the GROUP BY follow the razao-social parameter,
        // so the loaded select must use the same columns.
        if (paramApresentaRazao) {
            sql.appendSql("   PAR.RAZAOSOCIAL, TRA.RAZAOSOCIAL,");
        } else {
            sql.appendSql("   PAR.NOMEPARC, TRA.NOMEPARC,");
        }
        sql.appendSql("   TSICID.NOMECID, TSIBAI.NOMEBAI,");
        sql.appendSql("   TSIREG.NOMEREG, TSIEMP.NOMEFANTASIA, TPO.CODTIPOPERDESTINO,");
        sql.appendSql("   CAB.CODVEND, VEN.APELIDO, VEN.TIPVEND,");
        sql.appendSql("   VEN.CODGER, GER.APELIDO,");
        sql.appendSql("   TSIEND.TIPO, TSIEND.NOMEEND, PAR.NUMEND, PAR.COMPLEMENTO, PAR.CEP,");
        sql.appendSql("   TSICID.CODCID, CAB.DTFATUR,");
        sql.appendSql("   TSICID.CODREG, TSIBAI.CODREG, CAB.CODVEICULO,");
        sql.appendSql("   CAB.VOLUME, CAB.QTDVOL, TPO.OC, CAB.OCCN48,");
        sql.appendSql("   TPO.UTILIZAWMS, CAB.CODDOCA, CAB.DTPREVENT,");
        sql.appendSql("   CAB.DTMOV, CAB.CODMOTORISTA, CASE WHEN MOT.CODPARC = 0 THEN '' ELSE MOT.NOMEPARC END, CAB.DTVAL, TPO.TIPATUALWMS, TPO.EXIGEAGENDAWMS ");
        sql.appendSql("   , CPL.LOGISTICA");
        // sqlAux keeps the text before any replacement. The first part is rewritten to the
        // alternate address and keeps only partners whose alternate code is nonzero. The appended
        // copy keeps the main address for partners with no complement row or with a zero alternate
        // code, so each partner appears once under one address.
        if (!cfg.isEndPrincipal()) {
            String sqlAux = sql.getSqlBuf().toString();
            String sqlExists = "AND ( NOT EXISTS (SELECT 1 FROM TGFCPL C2 WHERE C2.CODPARC = PAR.CODPARC) OR EXISTS (SELECT 1 FROM TGFCPL C3 WHERE C3.CODPARC = PAR.CODPARC AND ";
            // Work address takes precedence over receiving address, and delivery address is used
            // when neither flag is set.
            if (cfg.isEndTrabalho()) {
                StringUtils.replaceString("PAR.CODEND", "CPL.CODENDTRAB", sql.getSqlBuf(), true);
                StringUtils.replaceString("PAR.NUMEND", "CPL.NUMTRAB", sql.getSqlBuf(), true);
                StringUtils.replaceString("PAR.COMPLEMENTO", "CPL.COMPLTRAB", sql.getSqlBuf(), true);
                StringUtils.replaceString("PAR.CODBAI", "CPL.CODBAITRAB", sql.getSqlBuf(), true);
                StringUtils.replaceString("PAR.CODCID", "CPL.CODCIDTRAB", sql.getSqlBuf(), true);
                StringUtils.replaceString("PAR.CEP", "CPL.CEPTRAB", sql.getSqlBuf(), true);
                StringUtils.replaceString("/* AND CPL.CODEND <> 0 */", "AND CPL.CODENDTRAB <> 0", sql.getSqlBuf(), true);
                sqlExists += "C3.CODENDTRAB = 0))";
            } else {
                if (cfg.isEndRecebimento()) {
                    StringUtils.replaceString("PAR.CODEND", "CPL.CODENDRECEB", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.NUMEND", "CPL.NUMRECEB", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.COMPLEMENTO", "CPL.COMPLRECEB", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.CODBAI", "CPL.CODBAIRECEB", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.CODCID", "CPL.CODCIDRECEB", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.CEP", "CPL.CEPRECEB", sql.getSqlBuf(), true);
                    StringUtils.replaceString("/* AND CPL.CODEND <> 0 */", "AND CPL.CODENDRECEB <> 0", sql.getSqlBuf(), true);
                    sqlExists += "C3.CODENDRECEB = 0))";
                } else {
                    StringUtils.replaceString("PAR.CODEND", "CPL.CODENDENTREGA", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.NUMEND", "CPL.NUMENTREGA", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.COMPLEMENTO", "CPL.COMPLENTREGA", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.CODBAI", "CPL.CODBAIENTREGA", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.CODCID", "CPL.CODCIDENTREGA", sql.getSqlBuf(), true);
                    StringUtils.replaceString("PAR.CEP", "CPL.CEPENTREGA", sql.getSqlBuf(), true);
                    StringUtils.replaceString("/* AND CPL.CODEND <> 0 */", "AND CPL.CODENDENTREGA <> 0", sql.getSqlBuf(), true);
                    sqlExists += "C3.CODENDENTREGA = 0))";
                }
            }
            sql.appendSql(" UNION ");
            sql.appendSql(sqlAux);
            // By now only the copy still holds the placeholder, because the first part's
            // placeholder was already replaced above.
            StringUtils.replaceString("/* AND CPL.CODEND <> 0 */", sqlExists, sql.getSqlBuf(), true);
        }
        return sql;
    }

    /**
     * A partner qualifies for its own CN48 note when it has a contact profile whose type equals
     * paramCodPerfilCN48. When the parameter is unset, zero is the type searched for.
     */
    private boolean podeFicarCN48(BigDecimal codParc) throws Exception {
        Collection<?> perfisContato = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("PerfilContato", "this.CODPARC = ? AND this.CODTIPPARC = ?", new Object[] { codParc, paramCodPerfilCN48 }));
        return !perfisContato.isEmpty();
    }
    
}
