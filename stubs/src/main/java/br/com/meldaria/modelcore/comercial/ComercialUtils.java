// Stands in for the platform's br.com.meldaria.modelcore.comercial.ComercialUtils: the core's commercial rules (prices, costs) (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ComercialUtils {

	public static class PrecoTabela {
		private BigDecimal valorVenda;

		public BigDecimal getValorVenda() {
			return valorVenda;
		}

		private BigDecimal nuTab;

		public BigDecimal getNuTab() {
			return nuTab;
		}

		public void setNuTab(BigDecimal nuTab) {
			this.nuTab = nuTab;
		}

		public void setValorVenda(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}

		public PrecoTabela() {
		}

		public PrecoTabela(BigDecimal valorVenda) {
			this.valorVenda = valorVenda;
		}
	}

	/** The product's price in table zero's version in force on the date (TGFEXC), with that version. */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle) throws Exception {
		BigDecimal nuTab = getNumeroUnicoTabela(dtRef, BigDecimal.ZERO);
		PrecoTabela preco = new PrecoTabela(obtemPreco3(nuTab, codProd, codLocal, dtRef, controle));
		preco.setNuTab(nuTab);
		return preco;
	}

	/** As above; the core's choice by the note's operation and company is not here. */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle, br.com.meldaria.jape.vo.DynamicVO topVO, BigDecimal codEmp) throws Exception {
		return obtemPrecoTabelaZero(codProd, codLocal, dtRef, controle);
	}

	/** The core's price formula of the partner and company: none, the price stays as it is. */
	public static BigDecimal aplicaFormulaPrecoParceiroEmpresa(br.com.meldaria.jape.vo.DynamicVO cabVO, br.com.meldaria.jape.vo.DynamicVO itemVO, PrecoUnitarioInfo pui) throws Exception {
		return null;
	}

	/** The region of the logged user's seller (TSIUSU.CODVEND, TGFVEN.CODREG), or null. */
	public static BigDecimal getCodRegVendedorUsuLogado(br.com.meldaria.jape.dao.JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
		return br.com.meldaria.jape.sql.NativeSql.getBigDecimal("V.CODREG", "TSIUSU U, TGFVEN V", "V.CODVEND = U.CODVEND AND U.CODUSU = ?", new Object[] { codUsu }, jdbc);
	}

	/** The location that keeps the cost: the location itself when costs are kept by location, else zero. */
	public static BigDecimal getLocalParaCusto(BigDecimal codLocal) throws Exception {
		return usaLocalCusto() ? codLocal : BigDecimal.ZERO;
	}

	/** The control that keeps the cost: the control itself when costs are kept by control, else blank. */
	public static String getControleParaCusto(String controle) throws Exception {
		return usaControleCusto() ? controle : " ";
	}

	/** The TGFCUS column of the operation's cost option (TGFTOP.USARPRECOCUSTO, one of R-E-G-M-V-L-Z-S), told by the columns' names; null for another option. */
	public static String getCampoCustoTipoOperacao(String usarPrecoCusto) throws Exception {
		int i = usarPrecoCusto == null || usarPrecoCusto.length() != 1 ? -1 : "REGMVLZS".indexOf(usarPrecoCusto);
		return i < 0 ? null : new String[] { "CUSREP", "ENTRADACOMICMS", "CUSGER", "CUSMEDICM", "CUSVARIAVEL", "ENTRADASEMICMS", "CUSMED", "CUSSEMICM" }[i];
	}

	/** The core's last cost of the product: none here, zero. */
	public static BigDecimal getUltimoCusto(BigDecimal codProd, BigDecimal codEmp, BigDecimal codLocal, String controle, String campoCusto) throws Exception {
		return BigDecimal.ZERO;
	}

	/** Whether stock control is kept by company (TGFPEM): the core's option, off here. */
	public static boolean usaControleAdicionalEstoquePorEmpresa() throws Exception {
		return false;
	}

	/** The latest cost of the kind asked that TGFCUS holds for the product, company, location and control (as costs keep them), or null. */
	public static BigDecimal obtemPrecoCusto(String tipoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
		String campo = getCampoCustoTipoOperacao(tipoCusto);
		return campo == null ? null : br.com.meldaria.jape.sql.NativeSql.getBigDecimal(campo, "TGFCUS C", "C.CODPROD = ? AND C.CODEMP = ? AND C.CODLOCAL = ? AND C.CONTROLE = ? AND C.DTATUAL = "
				+ "(SELECT MAX(M.DTATUAL) FROM TGFCUS M WHERE M.CODPROD = C.CODPROD AND M.CODEMP = C.CODEMP AND M.CODLOCAL = C.CODLOCAL AND M.CONTROLE = C.CONTROLE)", codProd, codEmp,
				getLocalParaCusto(codLocal == null ? BigDecimal.ZERO : codLocal), trimControleEstoque(getControleParaCusto(controle)));
	}

	/** An installment: its value and due date. */
	public static class DadosParcela {
		public BigDecimal valor;
		public Timestamp dtVenc;
	}

	/** The core's average term of the installments: none here. */
	public static int prazoMedio(br.com.meldaria.jape.vo.DynamicVO cabVO, java.util.Collection dadosParcelas) throws Exception {
		return 0;
	}

	/** The core's check of the installments' terms: nothing refused here. */
	public static void validarPrazo(br.com.meldaria.jape.vo.DynamicVO cabVO, boolean confirmando, Object contexto, Object liberacoes, BigDecimal codUsu, java.util.Collection dadosParcelas,
			BigDecimal codTipVenda) throws Exception {
	}

	/** The payment type's current version (TGFTPV keeps one row per change), or null. */
	public static br.com.meldaria.jape.vo.DynamicVO getTipoNegociacao(BigDecimal codTipVenda) throws Exception {
		java.util.Collection found = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new br.com.meldaria.jape.util.FinderWrapper("TipoNegociacao",
				"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = this.CODTIPVENDA)", new Object[] { codTipVenda }));
		return found.isEmpty() ? null : (br.com.meldaria.jape.vo.DynamicVO) found.iterator().next();
	}

	/** Whether the core lets a confirmed note change: not here. */
	public static boolean permiteAlteracaoNotaConfirmada(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return false;
	}

	/** The next number of a numbered field: one past the highest the table holds. */
	public static BigDecimal pegaCodigoTGFNUM(String campo, String entidade, String tabela) throws Exception {
		BigDecimal max = br.com.meldaria.jape.sql.NativeSql.getBigDecimal("MAX(" + campo + ")", tabela, null);
		return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
	}

	/** Costs kept by the stock's control: no. */
	public static boolean usaControleCusto() throws Exception {
		return false;
	}

	/** Costs kept by stock location: no. */
	public static boolean usaLocalCusto() throws Exception {
		return false;
	}

	/** Costs kept by company: no. */
	public static boolean usaCustoPorEmpresa() throws Exception {
		return false;
	}

	/** The product's price in price table nuTab (its exception at local 0 and no control), or null. */
	public static BigDecimal obtemPreco2(BigDecimal nuTab, BigDecimal codProd, Timestamp dtRef) throws Exception {
		return obtemPreco3(nuTab, codProd, BigDecimal.ZERO, dtRef, " ");
	}

	/** The product's price in price table nuTab at the local and control (TGFEXC), or null. */
	public static BigDecimal obtemPreco3(BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle) throws Exception {
		return br.com.meldaria.jape.sql.NativeSql.getBigDecimal("VLRVENDA", "TGFEXC", "NUTAB = ? AND CODPROD = ? AND CODLOCAL = ? AND CONTROLE = ?", nuTab, codProd, codLocal == null ? BigDecimal.ZERO : codLocal, trimControleEstoque(controle));
	}

	/** The stock control as kept in the tables: blanks trimmed, an empty one is a single space. */
	public static String trimControleEstoque(String controle) {
		String value = controle == null ? "" : controle.trim();
		return value.isEmpty() ? " " : value;
	}

	/** The seller of the user (TSIUSU.CODVEND), or null. */
	public static BigDecimal getVendedorUsuLogado(BigDecimal codUsu) throws Exception {
		if (codUsu == null) {
			return null;
		}
		BigDecimal codVend = br.com.meldaria.jape.sql.NativeSql.getBigDecimal("CODVEND", "TSIUSU", "CODUSU = ?", codUsu);
		return codVend == null || codVend.signum() == 0 ? null : codVend;
	}

	/** The sellers whose manager (TGFVEN.CODGER) is the seller, and theirs in turn. */
	public static java.util.Collection<BigDecimal> getVendedoresSubordinados(BigDecimal codVend) throws Exception {
		java.util.List<BigDecimal> result = new java.util.ArrayList<BigDecimal>();
		java.util.LinkedList<BigDecimal> pending = new java.util.LinkedList<BigDecimal>();
		pending.add(codVend);
		while (!pending.isEmpty()) {
			BigDecimal gerente = pending.removeFirst();
			for (Object row : br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(
					new br.com.meldaria.jape.util.FinderWrapper("Vendedor", "this.CODGER = ? AND this.CODVEND <> ?", new Object[] { gerente, gerente }))) {
				BigDecimal sub = ((br.com.meldaria.jape.vo.DynamicVO) row).asBigDecimal("CODVEND");
				if (!result.contains(sub) && sub.compareTo(codVend) != 0) {
					result.add(sub);
					pending.add(sub);
				}
			}
		}
		return result;
	}

	/** The core's check of the product's minimum grouping against a cut: nothing refused here. */
	public static void validaAgrupamentoMinimoNoCorte(br.com.meldaria.jape.vo.DynamicVO produtoVO, double qtdCorte) throws Exception {
	}

	/** The operation type's current version (TGFTOP keeps one row per change), or null. */
	public static br.com.meldaria.jape.vo.DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		java.util.Collection found = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new br.com.meldaria.jape.util.FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER)", new Object[] { codTipOper }));
		return found.isEmpty() ? null : (br.com.meldaria.jape.vo.DynamicVO) found.iterator().next();
	}

	public static class PrecoUnitarioInfo {

		public boolean isVlrDescReadOnly() {
			return somenteLeitura("VlrDesc");
		}

		public boolean isPercDescReadOnly() {
			return somenteLeitura("PercDesc");
		}

		public boolean isQtdNegReadOnly() {
			return somenteLeitura("QtdNeg");
		}

		public boolean isVlrUnitReadOnly() {
			return somenteLeitura("VlrUnit");
		}

		public boolean isVlrTotReadOnly() {
			return somenteLeitura("VlrTot");
		}

		public boolean isCodLocalOrigReadOnly() {
			return somenteLeitura("CodLocalOrig");
		}

		public boolean isControleReadOnly() {
			return somenteLeitura("Controle");
		}

		/** What the core's price engine would fill in: nothing here. */
		public BigDecimal getCodLocalOrig() {
			return null;
		}

		public String getUsoProd() {
			return null;
		}

		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}

		public BigDecimal getPercDesc() {
			return percDesc;
		}

		public String getControle() {
			return null;
		}

		public BigDecimal getNuTab() {
			return null;
		}

		public BigDecimal getPrecoBase() {
			return null;
		}

		public BigDecimal getCusto() {
			return null;
		}

		public BigDecimal getNuPromocao() {
			return null;
		}

		public String getCodVol() {
			return null;
		}

		public PrecoUnitarioInfo(BigDecimal codProd) {
			this.codProd = codProd;
		}

		/** With the unit price that the engine found. */
		PrecoUnitarioInfo(BigDecimal codProd, BigDecimal vlrUnit) {
			this(codProd);
			this.vlrUnit = vlrUnit;
		}

		public java.math.BigDecimal getDecQtd() throws Exception {
		return null;
		}

		public java.math.BigDecimal getVlrCus() throws Exception {
		return null;
		}

		public java.math.BigDecimal getVlrUnitMoeda() throws Exception {
		return null;
		}

		public void setVlrUnit(java.math.BigDecimal vlrUnit) throws Exception {
		}

		public void setPercDesc(java.math.BigDecimal percDesc) throws Exception {
		}

		public void setVlrUnitMoeda(java.math.BigDecimal vlrUnitMoeda) throws Exception {
		}

		private final BigDecimal codProd;
		private BigDecimal vlrUnit;
		private BigDecimal percDesc;
		private final java.util.Map<String, Boolean> somenteLeitura = new java.util.TreeMap<String, Boolean>();

		public BigDecimal getCodProd() {
			return codProd;
		}

		/** The fields set read-only, comma separated. */
		public String getCamposSomenteLeitura() {
			StringBuilder campos = new StringBuilder();
			for (java.util.Map.Entry<String, Boolean> e : somenteLeitura.entrySet()) {
				if (e.getValue()) {
					campos.append(campos.length() == 0 ? "" : ",").append(e.getKey());
				}
			}
			return campos.toString();
		}

		private boolean somenteLeitura(String campo) {
			return Boolean.TRUE.equals(somenteLeitura.get(campo));
		}

		public void setAliqICMSReadOnly(boolean readOnly) {
			somenteLeitura.put("AliqICMS", readOnly);
		}

		public void setBaseIPIReadOnly(boolean readOnly) {
			somenteLeitura.put("BaseIPI", readOnly);
		}

		public void setBaseIcmsReadOnly(boolean readOnly) {
			somenteLeitura.put("BaseIcms", readOnly);
		}

		public void setBaseSTANTReadOnly(boolean readOnly) {
			somenteLeitura.put("BaseSTANT", readOnly);
		}

		public void setBaseSTUfDestReadOnly(boolean readOnly) {
			somenteLeitura.put("BaseSTUfDest", readOnly);
		}

		public void setBaseSubSTITReadOnly(boolean readOnly) {
			somenteLeitura.put("BaseSubSTIT", readOnly);
		}

		public void setCodEnqIpiReadOnly(boolean readOnly) {
			somenteLeitura.put("CodEnqIpi", readOnly);
		}

		public void setCodLocalDestReadOnly(boolean readOnly) {
			somenteLeitura.put("CodLocalDest", readOnly);
		}

		public void setCodLocalOrigReadOnly(boolean readOnly) {
			somenteLeitura.put("CodLocalOrig", readOnly);
		}

		public void setCodTribReadOnly(boolean readOnly) {
			somenteLeitura.put("CodTrib", readOnly);
		}

		public void setControleDestReadOnly(boolean readOnly) {
			somenteLeitura.put("ControleDest", readOnly);
		}

		public void setControleReadOnly(boolean readOnly) {
			somenteLeitura.put("Controle", readOnly);
		}

		public void setCstIpiReadOnly(boolean readOnly) {
			somenteLeitura.put("CstIpi", readOnly);
		}

		public void setFaturarReadOnly(boolean readOnly) {
			somenteLeitura.put("Faturar", readOnly);
		}

		public void setNrSerieReservaReadOnly(boolean readOnly) {
			somenteLeitura.put("NrSerieReserva", readOnly);
		}

		public void setPercDescDigitadoReadOnly(boolean readOnly) {
			somenteLeitura.put("PercDescDigitado", readOnly);
		}

		public void setPercDescReadOnly(boolean readOnly) {
			somenteLeitura.put("PercDesc", readOnly);
		}

		public void setQtdConferidaReadOnly(boolean readOnly) {
			somenteLeitura.put("QtdConferida", readOnly);
		}

		public void setQtdEntregueReadOnly(boolean readOnly) {
			somenteLeitura.put("QtdEntregue", readOnly);
		}

		public void setQtdNegReadOnly(boolean readOnly) {
			somenteLeitura.put("QtdNeg", readOnly);
		}

		public void setQtdPendenteReadOnly(boolean readOnly) {
			somenteLeitura.put("QtdPendente", readOnly);
		}

		public void setVlrDescDigitadoReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrDescDigitado", readOnly);
		}

		public void setVlrDescReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrDesc", readOnly);
		}

		public void setVlrIPIReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrIPI", readOnly);
		}

		public void setVlrIcmsReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrIcms", readOnly);
		}

		public void setVlrIcmsUFDestReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrIcmsUFDest", readOnly);
		}

		public void setVlrLiqReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrLiq", readOnly);
		}

		public void setVlrSubSTReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrSubST", readOnly);
		}

		public void setVlrTotReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrTot", readOnly);
		}

		public void setVlrUnitReadOnly(boolean readOnly) {
			somenteLeitura.put("VlrUnit", readOnly);
		}
	}

	/**
	 * The product's price in the default price table (CODTAB 0) in force on the date; the core's
	 * choice of another table by partner, seller or payment type is not here.
	 */
	public static PrecoTabela obtemPreco(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVend, BigDecimal codTipVenda, BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle,
			String tipMov, String tipoPreco) throws Exception {
		return new PrecoTabela(obtemPreco3(getNumeroUnicoTabela(dtRef, BigDecimal.ZERO), codProd, codLocal, dtRef, controle));
	}

	/** The core would move the item's quantity into the stock: the stock is left as it is. */
	public static void atualizarAtualEstoque(br.com.meldaria.jape.vo.DynamicVO itemVO, br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
	}

	/** The version (NUTAB) of the price table in force at the date: its latest DTVIGOR not after it; null when none. */
	public static BigDecimal getNumeroUnicoTabela(Timestamp data, BigDecimal codTab) throws Exception {
		return br.com.meldaria.jape.sql.NativeSql.getBigDecimal("NUTAB", "TGFTAB", "CODTAB = ? AND DTVIGOR = (SELECT MAX(T.DTVIGOR) FROM TGFTAB T WHERE T.CODTAB = ? AND T.DTVIGOR <= ?)", codTab, codTab, data);
	}

	/** The core would reserve stock for the load order's orders: the stock is left as it is. */
	public static void reservarEstoquePedidos(BigDecimal codEmp, BigDecimal ordemCarga) throws Exception {
	}

	/** Further conditions on the titles that count against the credit limit: none here. */
	public static void criaFiltroLimiteCreditoDebito(StringBuffer sql, String alias) throws Exception {
	}

	/** The product's stock as the screen's settings count it: not computed here (null). */
	public static BigDecimal getQtdEstoque(BigDecimal codProd, java.util.Map<String, Object> config, br.com.meldaria.jape.sql.NativeSql sql) throws Exception {
		return null;
	}

	public static boolean ehCupomFiscal(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1) throws Exception {
		return false;
	}

	public static Object getQtdVol(java.math.BigDecimal p0, br.com.meldaria.jape.EntityFacade p1, br.com.meldaria.jape.dao.JdbcWrapper p2) throws Exception {
		return null;
	}

	/** The product's stock control type (TGFPRO.TIPCONTEST). */
	public static String getTipoControleEstoque(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		return codProd == null ? null : br.com.meldaria.jape.sql.NativeSql.getString("TIPCONTEST", "TGFPRO", "CODPROD = ?", codProd);
	}

	/** Purchase movements: O (purchase order), C (purchase), E (purchase return). */
	public static boolean ehCompra(String tipMov) throws Exception {
		return tipMov != null && tipMov.length() == 1 && "O-C-E".indexOf(tipMov) > -1;
	}

	/**
	 * Always false in this stub, even for a note of model 55, the NF-e's fiscal document model.
	 */
	public static boolean ehNFE(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static boolean podeAlterarNFe(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static Object ligaProvisaoFinBatch(br.com.meldaria.jape.dao.JdbcWrapper p0) throws Exception {
		return null;
	}

	public static void processaProvisaoFinBatch(br.com.meldaria.jape.dao.JdbcWrapper p0) throws Exception {
	}

	public static java.sql.Timestamp dataInicialParaCalcularPrazo(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, java.sql.Timestamp p2) throws Exception {
		return null;
	}

	public static java.sql.Timestamp dataBaseVencimento(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return null;
	}

	public static java.sql.Timestamp vctSegunda(java.sql.Timestamp p0, br.com.meldaria.jape.vo.DynamicVO p1, java.math.BigDecimal p2) throws Exception {
		return null;
	}

	public static java.util.Collection getVendedoresRestricaoParceiro(java.math.BigDecimal p0) throws Exception {
		return new java.util.ArrayList();
	}

	/** Sale movements: P (sale order), V (sale), D (sale return). */
	public static boolean ehVenda(String tipMov) throws Exception {
		return tipMov != null && tipMov.length() == 1 && "P-V-D".indexOf(tipMov) > -1;
	}

	public static boolean ehDavPreVenda(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static class ResumoItensNota {
		public double getQtdServicos() throws Exception {
			return 0d;
		}
	}

	public static br.com.meldaria.modelcore.comercial.ComercialUtils.ResumoItensNota getResumoItensNota(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public static void validarAlteracaoVlrDescTot(br.com.meldaria.jape.vo.DynamicVO p0, java.math.BigDecimal p1) throws Exception {
	}

	public static class TipoMovimento {
		public String getDescricao() {
			return null;
		}

		public String getCodigo() {
			return null;
		}
	}

	public static br.com.meldaria.modelcore.comercial.ComercialUtils.TipoMovimento getTipoMovimento(String p0) {
		return null;
	}

	public static java.sql.Timestamp dataBaseVencimento(java.sql.Timestamp p0, java.sql.Timestamp p1, java.sql.Timestamp p2, String p3) throws Exception {
		return null;
	}

	public static java.util.Calendar getDataBasePorPeriodo(br.com.meldaria.jape.EntityFacade p0, java.math.BigDecimal p1, java.sql.Timestamp p2) throws Exception {
		return null;
	}

	/**
	 * Always false in this stub, even for a note of model 65, the NFC-e's model.
	 */
	public static boolean ehModeloDocumentoFiscalNFCE(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	/**
	 * Always false in this stub, even for a note of model 59, the CF-e SAT's model.
	 */
	public static boolean ehModeloDocumentoFiscalCF_SAT(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static br.com.meldaria.jape.vo.DynamicVO getTopImpFiscal(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public static Object podeModificarNota(br.com.meldaria.jape.vo.DynamicVO p0, String p1, boolean p2, boolean p3) throws Exception {
		return null;
	}

	public static boolean ehNFSE(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static boolean ehTopComplemento(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static Boolean ehNotaEPI(java.math.BigDecimal p0) throws Exception {
		return Boolean.FALSE;
	}

	public static boolean ehTopSaida(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static boolean ehCliente(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static boolean ehTopEntrada(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static boolean ehFornecedor(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static void duplicarRateio(java.math.BigDecimal p0, java.math.BigDecimal p1, br.com.meldaria.jape.EntityFacade p2) throws Exception {
	}

	public static boolean ehImpressaoApenasKit(String p0, String p1) throws Exception {
		return false;
	}

	/** A currency's rate: none (zero) here. */
	public static BigDecimal getCotacaoMoeda(BigDecimal codMoeda, Timestamp data) throws Exception {
		return BigDecimal.ZERO;
	}

	public static boolean usaAutalestMP(String p0, String p1) throws Exception {
		return false;
	}

	/** The operation type's version in force at the moment: its latest DHALTER not after it. */
	public static br.com.meldaria.jape.vo.DynamicVO getTipoOperacao(java.math.BigDecimal p0, java.sql.Timestamp p1) throws Exception {
		java.util.Collection found = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new br.com.meldaria.jape.util.FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?)", new Object[] { p0, p1 }));
		return found.isEmpty() ? null : (br.com.meldaria.jape.vo.DynamicVO) found.iterator().next();
	}

	/** The negotiation type's version in force at the moment: its latest DHALTER not after it. */
	public static br.com.meldaria.jape.vo.DynamicVO getTipoNegociacao(java.math.BigDecimal p0, java.sql.Timestamp p1) throws Exception {
		java.util.Collection found = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new br.com.meldaria.jape.util.FinderWrapper("TipoNegociacao",
				"this.CODTIPVENDA = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTPV T WHERE T.CODTIPVENDA = this.CODTIPVENDA AND T.DHALTER <= ?)", new Object[] { p0, p1 }));
		return found.isEmpty() ? null : (br.com.meldaria.jape.vo.DynamicVO) found.iterator().next();
	}

	/** The next number of a numbered field; the key's name and the step are the platform's numbering options. */
	public static BigDecimal pegaCodigoTGFNUM(String campo, String entidade, String tabela, String nomeChave, BigDecimal incremento) throws Exception {
		return pegaCodigoTGFNUM(campo, entidade, tabela);
	}

	/** Prices kept by the stock's control: no. */
	public static boolean usaControlePreco() throws Exception {
		return false;
	}

	/** A movement type with the user's rights on it. */
	public static class TipoMovimentoAccess {
		public TipoMovimento getTipoMovimento() {
			return null;
		}

		public br.com.meldaria.modelcore.auth.MGEAuthorizationManager.MGEResourceAuthorization getAuthorization() {
			return null;
		}
	}

	/** The user's rights on the movement types are the platform's access control: none are recorded here. */
	public static java.util.Collection<TipoMovimentoAccess> getTiposMovimentoWithAcess(java.math.BigDecimal codUsu) throws Exception {
		return new java.util.ArrayList<TipoMovimentoAccess>();
	}

	public static java.util.Collection<TipoMovimentoAccess> getTiposMovimentoWebWithAcess(java.math.BigDecimal codUsu) throws Exception {
		return new java.util.ArrayList<TipoMovimentoAccess>();
	}

	/** The descriptions of the electronic documents' statuses, by status: the platform's table of them is not here. */
	public static final java.util.Map<String, String> mapStatusNFSe = new java.util.HashMap<String, String>();

	/** The follow-up of the notes (TGFACT), as the notes centre shows it: the platform builds it, none here. */
	public static org.jdom.Element buscaAcompanhamentosNotas(java.util.Collection<java.math.BigDecimal> notas) throws Exception {
		return new org.jdom.Element("acompanhamentosNotas");
	}

	/** A copy of the value object, without its key, ready to be created as a new entity. */
	public static br.com.meldaria.jape.vo.DynamicVO duplicar(String entityName, br.com.meldaria.jape.vo.DynamicVO vo) throws Exception {
		br.com.meldaria.jape.vo.DynamicVO copia = vo.buildClone();
		copia.clearReferences();
		for (String key : br.com.meldaria.jape.core.EntityCatalog.getKeyColumns(br.com.meldaria.jape.core.EntityCatalog.getTable(entityName))) {
			copia.setProperty(key, null);
		}
		return copia;
	}

	/** The core's price table for the sale: none here. */
	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVend, BigDecimal codTipVenda, BigDecimal codTab, Timestamp data) throws Exception {
		return null;
	}

	/** Whether the note is a CT-e: its TOP's fiscal document model is 57. */
	public static boolean ehCTE(br.com.meldaria.jape.vo.DynamicVO cabVO) {
		java.math.BigDecimal modelo = cabVO.asBigDecimal("TipoOperacao.CODMODDOC");
		return modelo != null && modelo.intValue() == 57;
	}

	/** Whether the note is a CT-e OS (other services): model 67. */
	public static boolean ehCTeOS(br.com.meldaria.jape.vo.DynamicVO cabVO) {
		java.math.BigDecimal modelo = cabVO.asBigDecimal("TipoOperacao.CODMODDOC");
		return modelo != null && modelo.intValue() == 67;
	}

	/** The text as a number; null for no text. */
	public static BigDecimal converterToBigDecimal(String text) {
		return text == null || text.trim().isEmpty() ? null : new BigDecimal(text.trim());
	}

	/** The finance company (entity Financeira) of the code. */
	public static br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO loadFinanceiraVO(BigDecimal codTcf) throws Exception {
		return ((br.com.meldaria.jape.vo.DynamicVO) br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financeira", codTcf))
				.wrapInterface(br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO.class);
	}

	/** The note's financing (entity Financiamento). */
	public static br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO loadFinanciamentoVO(BigDecimal nuNota) throws Exception {
		return ((br.com.meldaria.jape.vo.DynamicVO) br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Financiamento", nuNota))
				.wrapInterface(br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO.class);
	}

	/** The seller (TGFVEN) of the code. */
	public static br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO loadVendedorVO(BigDecimal codVend) throws Exception {
		return ((br.com.meldaria.jape.vo.DynamicVO) br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", codVend))
				.wrapInterface(br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO.class);
	}

	/** A confirmed note (STATUSNOTA L) can no longer be changed. */
	public static void validarNotaConfirmada(BigDecimal nuNota) throws Exception {
		if ("L".equals(br.com.meldaria.jape.sql.NativeSql.getString("STATUSNOTA", "TGFCAB", "NUNOTA = ?", new Object[] { nuNota }))) {
			throw new Exception("Nota " + nuNota + " já confirmada.");
		}
	}

	/** Whether the note's NF-e was authorized: its STATUSNFE 'A'. */
	public static boolean ehNFEAprovada(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return "A".equals(cabVO.asString("STATUSNFE"));
	}

	/** Whether the note's NFS-e was authorized: its STATUSNFSE 'A'. */
	public static boolean ehNFSEAprovada(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return "A".equals(cabVO.asString("STATUSNFSE"));
	}

	/** The company whose costs the product uses: the company itself here. */
	public static BigDecimal getEmpresaParaCusto(BigDecimal codEmp, BigDecimal codProd, String controle) throws Exception {
		return codEmp;
	}

	/** The core would apply the payment type's interest or discount to the price: the price is left as it is. */
	public static void aplicaJuroDescontoTipoNegociacao(PrecoUnitarioInfo pui, br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
	}

	/** What a promotion is looked up by. */
	public static class ParametrosPercentualPromocao {
		private int finalidade;
		private BigDecimal codProd;
		private BigDecimal codLocal;
		private BigDecimal codEmp;
		private BigDecimal codParc;
		private BigDecimal codVend;
		private BigDecimal codTab;
		private BigDecimal qtdNeg;
		private String codVol;
		private String controle;
		private Timestamp data;
		private br.com.meldaria.jape.vo.DynamicVO itemVO;
		private br.com.meldaria.jape.vo.DynamicVO tpvVO;
		public boolean permiteEmpresaDoUsuario;
		private boolean consultaProdutos;
		private BigDecimal nuNota;

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getCodVend() {
			return codVend;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public Timestamp getData() {
			return data;
		}

		public void setFinalidade(int finalidade) {
			this.finalidade = finalidade;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodVend(BigDecimal codVend) {
			this.codVend = codVend;
		}

		public void setCodTab(BigDecimal codTab) {
			this.codTab = codTab;
		}

		public void setQtdNeg(BigDecimal qtdNeg) {
			this.qtdNeg = qtdNeg;
		}

		public void setCodVol(String codVol) {
			this.codVol = codVol;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}

		public void setData(Timestamp data) {
			this.data = data;
		}

		public void setItemVO(br.com.meldaria.jape.vo.DynamicVO itemVO) {
			this.itemVO = itemVO;
		}

		public void setTpvVO(br.com.meldaria.jape.vo.DynamicVO tpvVO) {
			this.tpvVO = tpvVO;
		}

		public void setPermiteEmpresaDoUsuario(boolean permite) {
			this.permiteEmpresaDoUsuario = permite;
		}

		public void setConsultaProdutos(boolean consultaProdutos) {
			this.consultaProdutos = consultaProdutos;
		}
	}

	/** A promotion found for a product: none, every value empty. */
	public static class DescontoPromocao {
		public BigDecimal getValor() {
			return null;
		}

		public BigDecimal getValorVenda() {
			return null;
		}

		public int getTipo() {
			return 0;
		}

		public BigDecimal getCodLocal() {
			return null;
		}

		public String getCodVol() {
			return null;
		}

		public BigDecimal getNuPromocao() {
			return null;
		}

		public boolean isDescontoPorQuantidade() {
			return false;
		}

		public boolean isLiquidacao() {
			return false;
		}

		public boolean isAplicaDescontoPorLocal() {
			return false;
		}
	}

	/** The core's promotions: none here. */
	public static DescontoPromocao getPercentualPromocao(ParametrosPercentualPromocao params) throws Exception {
		return new DescontoPromocao();
	}


	/** The price table that the core chooses for the context: none here. */
	public static BigDecimal getCodTabelaPreco(BigDecimal codEmp, BigDecimal codParc, BigDecimal codUsu, BigDecimal codTipVenda, BigDecimal codLocal, Timestamp data, int tipoTabela)
			throws Exception {
		return null;
	}

	public static BigDecimal getNumeroUnicoTabela(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVend, BigDecimal codTipVenda, BigDecimal codLocal, Timestamp data, int tipoTabela)
			throws Exception {
		return null;
	}

	/** The core's stock balance of a product: none here. */
	public static BigDecimal getSaldoProduto(java.util.Map<String, Object> config, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
		return BigDecimal.ZERO;
	}

	public static String getInfoProdutoEmpresa(int info, int codEmp, BigDecimal codProd) throws Exception {
		return null;
	}

	/** The product's use (TGFPRO.USOPROD). */
	public static String getUsoProd(BigDecimal codProd, BigDecimal codEmp, String tipMov) throws Exception {
		return br.com.meldaria.jape.sql.NativeSql.getString("USOPROD", "TGFPRO", "CODPROD = ?", codProd);
	}

	/** The core's minimum grouping check: nothing refused here. */
	public static boolean agrupamentoMinimoValido(double agrupMin, double qtdNeg) throws Exception {
		return true;
	}

	/** The core's separation of the invoicing by TOP: no separation rule here. */
	public static boolean temSeparacao(br.com.meldaria.jape.vo.DynamicVO topVO, br.com.meldaria.jape.vo.DynamicVO notaVO) throws Exception {
		return false;
	}

	public static br.com.meldaria.jape.vo.DynamicVO getUsoSeparacaoVO(java.math.BigDecimal codTipOper, java.math.BigDecimal codEmp) throws Exception {
		return null;
	}

	public static boolean isSeparacaoPorUsoProd(br.com.meldaria.jape.vo.DynamicVO topVO) throws Exception {
		return false;
	}

	public static java.util.Map<String, Object> getTOPSeriePorSeparacaoProdutos(br.com.meldaria.jape.vo.DynamicVO usoSeparacaoVO, java.math.BigDecimal nuNota) throws Exception {
		return new java.util.HashMap<String, Object>();
	}

	public static boolean isSeparacaoPorCriterioItens() throws Exception {
		return false;
	}

	public static java.util.Map<String, br.com.meldaria.jape.vo.DynamicVO> getSeparacaoFaturamentoVO(java.math.BigDecimal codTipOper, java.math.BigDecimal codEmp) throws Exception {
		return new java.util.HashMap<String, br.com.meldaria.jape.vo.DynamicVO>();
	}

	/** The core's multiplier of a volume's quantity: none, the quantity stays as it is. */
	public static java.math.BigDecimal getMultiplicadorQuantidade(java.math.BigDecimal codProd, String codVol, String controle) throws Exception {
		return null;
	}

	/** The core's rule of a final consumer or cash sale: not one here. */
	public static boolean consumidorOuAVista(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return false;
	}

	/** The NFS-e engine's cancellation kind of the note's city: none. */
	public static String getTipoCancelamentoNFSe(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return null;
	}

	public static boolean ehCancelamentoNFSeManual(br.com.meldaria.jape.vo.DynamicVO cabVO) throws Exception {
		return false;
	}
}
