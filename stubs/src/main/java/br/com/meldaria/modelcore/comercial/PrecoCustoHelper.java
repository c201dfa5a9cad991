// Stands in for the platform's br.com.meldaria.modelcore.comercial.PrecoCustoHelper: the price and cost engine (plain stand-in: its queries read the costs that TGFCUS holds, its processes do nothing).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class PrecoCustoHelper {

	/** The last cost of a product up to :DT (queUltCus.sql beside this class, aliases CUS and CN). */
	public NativeSql abreQueUltCus(JdbcWrapper jdbc) throws Exception {
		return new NativeSql(jdbc, PrecoCustoHelper.class, "queUltCus.sql");
	}

	/** The costs of a product's formula: its raw materials' last costs times their quantities. */
	public NativeSql abreQueSomaCustoFormula(JdbcWrapper jdbc) throws Exception {
		return new NativeSql(jdbc, PrecoCustoHelper.class, "queSomaCustoFormula.sql");
	}

	private PersonalizedFilter personalFilter;

	public void setPersonalFilter(PersonalizedFilter personalFilter) {
		this.personalFilter = personalFilter;
	}

	/** The engine's recalculation of a price table: none here, no row changed. */
	public int calcularPrecosTabela(InfoPrecoTabela info) throws Exception {
		return 0;
	}

	/** The engine's entry-cost calculation: none here, no row changed. */
	public void calcularCustoEntrada(DadosCusto dados, JdbcWrapper jdbc) throws Exception {
	}

	/** The engine's average-cost calculation: none here, no row changed. */
	public int calcularCustoMedio(DadosCusto dados, JdbcWrapper jdbc) throws Exception {
		return 0;
	}

	/** The engine's removal of the period's costs: none here, no row changed. */
	public void excluirCustos(DadosCusto dados, JdbcWrapper jdbc) throws Exception {
	}

	/** A product filter compiled from a user's expression. */
	public static class PersonalizedFilter {
		private br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria compiledCriteria;

		public void setCompiledCriteria(br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria compiledCriteria) {
			this.compiledCriteria = compiledCriteria;
		}
	}

	/** What a price table's recalculation takes. */
	public static class InfoPrecoTabela {
		private java.math.BigDecimal codEmp;
		private java.math.BigDecimal codForm;
		private java.math.BigDecimal codTab;
		private java.sql.Timestamp dtAlter;
		private java.sql.Timestamp dtFim;
		private java.sql.Timestamp dtIni;
		private java.sql.Timestamp dtVigor;
		private boolean usaCusProdPai;

		public void setCodEmp(java.math.BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodForm(java.math.BigDecimal codForm) {
			this.codForm = codForm;
		}

		public void setCodTab(java.math.BigDecimal codTab) {
			this.codTab = codTab;
		}

		public void setDtAlter(java.sql.Timestamp dtAlter) {
			this.dtAlter = dtAlter;
		}

		public void setDtFim(java.sql.Timestamp dtFim) {
			this.dtFim = dtFim;
		}

		public void setDtIni(java.sql.Timestamp dtIni) {
			this.dtIni = dtIni;
		}

		public void setDtVigor(java.sql.Timestamp dtVigor) {
			this.dtVigor = dtVigor;
		}

		public void setUsaCusProdPai(boolean usaCusProdPai) {
			this.usaCusProdPai = usaCusProdPai;
		}
	}

	/** What a cost calculation takes, and the number of rows it changed. */
	public static class DadosCusto {
		private java.sql.Timestamp dtIni;
		private java.sql.Timestamp dtFim;
		private java.math.BigDecimal codEmp;
		private boolean calcCstProdSemMP;
		private boolean calcCstProdOrdem;
		private boolean automatico;
		private String filtro;
		private java.util.List<Object> paramsFiltro;
		private int qtdLinhas;

		public DadosCusto(JdbcWrapper jdbc) {
		}

		public java.sql.Timestamp getDtIni() {
			return dtIni;
		}

		public void setDtIni(java.sql.Timestamp dtIni) {
			this.dtIni = dtIni;
		}

		public java.sql.Timestamp getDtFim() {
			return dtFim;
		}

		public void setDtFim(java.sql.Timestamp dtFim) {
			this.dtFim = dtFim;
		}

		public void setCodEmp(java.math.BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCalcCstProdSemMP(boolean calc) {
			this.calcCstProdSemMP = calc;
		}

		public void setCalcCstProdOrdem(boolean calc) {
			this.calcCstProdOrdem = calc;
		}

		public void setAutomatico(boolean automatico) {
			this.automatico = automatico;
		}

		public void setFiltro(String filtro) {
			this.filtro = filtro;
		}

		public void setParamsFiltro(java.util.List<Object> paramsFiltro) {
			this.paramsFiltro = paramsFiltro;
		}

		public int getQtdLinhas() {
			return qtdLinhas;
		}

		private JdbcWrapper jdbc;
		private boolean excluirCustos;

		public DadosCusto() {
		}

		public void setJdbc(JdbcWrapper jdbc) {
			this.jdbc = jdbc;
		}

		public void setExcluirCustos(boolean excluirCustos) {
			this.excluirCustos = excluirCustos;
		}
	}

	/** A cost recalculation run inside a transaction (doWithTx) or by itself (run). */
	public abstract static class ExecutionBlock implements br.com.meldaria.jape.core.JapeSession.TXBlock {
		public abstract void run() throws Exception;

		public void doWithTx() throws Exception {
			run();
		}
	}

	/** The engine's set-up of a cost update for the screen's resource: nothing to set up here. */
	public static void configuraProcessoAtualizacaoCusto(String resourceID) throws Exception {
	}

	public java.util.Collection<String> calcularCustoEntradaNota(java.math.BigDecimal p0, br.com.meldaria.jape.dao.JdbcWrapper p1) throws Exception {
		return new java.util.ArrayList();
	}
}
