/*
 * Mutable parameter bean holding the filters and options for a lead-time update: company, product,
 * group, date range, a personal filter, the update mode and condition, and a list of JDOM item
 * elements. Two enums pair each mode and each condition with a one-letter code. The two option
 * fields are kept as raw Strings, and nothing here converts them to or checks them against those
 * enums. Getters return the stored references directly, so the items list is shared with whoever
 * set it.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.util.PersonalFilter;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

import org.jdom.Element;

public class LeadTimeCompraParam {

	// Ao atualizar o lead time do produto por
	public enum TipoAtualizacao {
		/**
		 * The one-letter codes are compared as strings, and each must stay distinct within this
		 * enum, since "E" and "A" also appear in CondicaoAtualizacao with other meanings.
		 */
		PRAZO_MAIOR ("A"),         // Com o maior lead time
		PRAZO_MENOR ("E"),          // Com o menor lead time
		PRAZO_MEDIO ("M");                     // Com o lead time médio
		/**
		 * Mutable per constant: enum constants are singletons, so setId changes the code seen by
		 * every later getId call anywhere in the JVM.
		 */
		private String id;
		TipoAtualizacao(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		/**
		 * Changes the one shared constant, not a copy.
		 */
		public void setId(String id) {
			this.id = id;
		}
	}

	// Atualizar o prazo de entrega do produto quando
	public enum CondicaoAtualizacao {
		/**
		 * These codes are distinct only within this enum. PRAZO_MENOR and CONDICAO_MENOR_QUE_ATUAL
		 * both use "E", so a code alone does not tell which enum it came from.
		 */
		CONDICAO_SEMPRE  ("S"),                  // Sempre
		CONDICAO_MENOR_QUE_ATUAL ("E"),  // O prazo for menor que o atual
		CONDICAO_MAIOR_QUE_ATUAL ("A");  // O prazo for maior que o atual
		/**
		 * Same shared, mutable state as TipoAtualizacao.id: setId affects every user of the
		 * constant.
		 */
		private String id;
		CondicaoAtualizacao(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	private PersonalFilter personalFilter;
	/**
	 * Primitive boolean, so it defaults to false when never set, unlike the BigDecimal and
	 * Timestamp filters, which stay null.
	 */
	private boolean agrupaEmpresa;
	private BigDecimal codEmp;
	private BigDecimal codProd;
	private BigDecimal codGrupo;
	private Timestamp dtIni;
	private Timestamp dtFin;
	/**
	 * Raw String option. No check here ties it to a TipoAtualizacao id.
	 */
	private String dpTipoAtualizacao;
	/**
	 * Raw String option. No check here ties it to a CondicaoAtualizacao id.
	 */
	private String dpAtualizarQuando;
	private List<Element> itemsElemList;
	
	public PersonalFilter getPersonalFilter() {
		return personalFilter;
	}

	public void setPersonalFilter(PersonalFilter personalFilter) {
		this.personalFilter = personalFilter;
	}

	public boolean isAgrupaEmpresa() {
		return agrupaEmpresa;
	}

	public void setAgrupaEmpresa(boolean agrupaEmpresa) {
		this.agrupaEmpresa = agrupaEmpresa;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public BigDecimal getCodGrupo() {
		return codGrupo;
	}

	public void setCodGrupo(BigDecimal codGrupo) {
		this.codGrupo = codGrupo;
	}

	public Timestamp getDtIni() {
		return dtIni;
	}

	public void setDtIni(Timestamp dtIni) {
		this.dtIni = dtIni;
	}

	public Timestamp getDtFin() {
		return dtFin;
	}

	public void setDtFin(Timestamp dtFin) {
		this.dtFin = dtFin;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show through this object.
	 */
	public List<Element> getItemsElemList() {
		return itemsElemList;
	}

	public void setItemsElemList(List<Element> itemsElemList) {
		this.itemsElemList = itemsElemList;
	}

	public String getDpTipoAtualizacao() {
		return dpTipoAtualizacao;
	}

	public void setDpTipoAtualizacao(String dpTipoAtualizacao) {
		this.dpTipoAtualizacao = dpTipoAtualizacao;
	}

	public String getDpAtualizarQuando() {
		return dpAtualizarQuando;
	}

	public void setDpAtualizarQuando(String dpAtualizarQuando) {
		this.dpAtualizarQuando = dpAtualizarQuando;
	}
	
}
