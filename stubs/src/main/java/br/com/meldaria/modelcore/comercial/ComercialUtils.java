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

		public BigDecimal getNuTab() {
			return null;
		}
	}

	/** The core's price of table zero: no price here. */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle) throws Exception {
		return new PrecoTabela();
	}

	/** The core's cost price: none here. */
	public static BigDecimal obtemPrecoCusto(String tipoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
		return null;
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
		public boolean isVlrDescReadOnly() throws Exception {
			return false;
		}

		public boolean isPercDescReadOnly() throws Exception {
			return false;
		}

		public boolean isQtdNegReadOnly() throws Exception {
			return false;
		}

		public boolean isVlrUnitReadOnly() throws Exception {
			return false;
		}

		public boolean isVlrTotReadOnly() throws Exception {
			return false;
		}

		public boolean isCodLocalOrigReadOnly() throws Exception {
			return false;
		}

		public boolean isControleReadOnly() throws Exception {
			return false;
		}

		public java.math.BigDecimal getCodLocalOrig() throws Exception {
			return null;
		}

		public String getUsoProd() throws Exception {
			return null;
		}

		public java.math.BigDecimal getVlrUnit() throws Exception {
			return null;
		}

		public java.math.BigDecimal getPercDesc() throws Exception {
			return null;
		}

		public String getControle() throws Exception {
			return null;
		}

		public java.math.BigDecimal getNuTab() throws Exception {
			return null;
		}

		public java.math.BigDecimal getPrecoBase() throws Exception {
			return null;
		}

		public java.math.BigDecimal getCusto() throws Exception {
			return null;
		}

		public java.math.BigDecimal getNuPromocao() throws Exception {
			return null;
		}

		public String getCodVol() throws Exception {
			return null;
		}

		public PrecoUnitarioInfo(BigDecimal codProd) {
		}

		public java.math.BigDecimal getDecQtd() throws Exception {
		return null;
		}

		public java.math.BigDecimal getVlrCus() throws Exception {
		return null;
		}
	}

	/** The core's price of the product in the partner's price table: no table is chosen, the price is zero. */
	public static PrecoTabela obtemPreco(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVend, BigDecimal codTipVenda, BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle,
			String tipMov, String tipoPreco) throws Exception {
		PrecoTabela preco = new PrecoTabela();
		preco.valorVenda = BigDecimal.ZERO;
		return preco;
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

	public static String getTipoControleEstoque(java.math.BigDecimal p0, java.math.BigDecimal p1) throws Exception {
		return null;
	}

	/** Purchase movements: O (purchase order), C (purchase), E (purchase return). */
	public static boolean ehCompra(String tipMov) throws Exception {
		return tipMov != null && tipMov.length() == 1 && "O-C-E".indexOf(tipMov) > -1;
	}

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
		public Object getDescricao() {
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

	public static boolean ehModeloDocumentoFiscalNFCE(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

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

	public static Object getCotacaoMoeda(java.math.BigDecimal p0, java.sql.Timestamp p1) throws Exception {
		return null;
	}

	public static boolean usaAutalestMP(String p0, String p1) throws Exception {
		return false;
	}

	public static br.com.meldaria.jape.vo.DynamicVO getTipoOperacao(java.math.BigDecimal p0, java.sql.Timestamp p1) throws Exception {
		return null;
	}

	public static br.com.meldaria.jape.vo.DynamicVO getTipoNegociacao(java.math.BigDecimal p0, java.sql.Timestamp p1) throws Exception {
		return null;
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

	/** The price table that the pricing rules choose for the context: the engine chooses none. */
	public static BigDecimal getCodTabelaPreco(BigDecimal codEmp, BigDecimal codParc, BigDecimal codVend, BigDecimal codTipVenda, BigDecimal codProd, Timestamp dtRef, int tipo) throws Exception {
		return null;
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
}
