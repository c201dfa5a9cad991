// Stands in for the platform's br.com.meldaria.modelcore.comercial.LiberacaoSolicitada: a release (approval) request of the core's approval engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

public class LiberacaoSolicitada {

	public boolean isPendente() {
		return false;
	}

	private java.math.BigDecimal liberador;
	private java.math.BigDecimal chave;
	private String tabela;
	private java.math.BigDecimal evento;
	private java.math.BigDecimal sequencia;

	/** The user who is to approve, or null. */
	public java.math.BigDecimal getLiberador() {
		return liberador;
	}

	public java.math.BigDecimal getChave() {
		return chave;
	}

	public String getTabela() {
		return tabela;
	}

	public java.math.BigDecimal getEvento() {
		return evento;
	}

	public java.math.BigDecimal getSequencia() {
		return sequencia;
	}

	private String descricao;
	private BigDecimal vlrLimiteOriginal;
	private BigDecimal vlrTotal;
	private BigDecimal vlrAtual;
	private BigDecimal solicitante;
	private BigDecimal codTipOper;
	private BigDecimal codCenCus;
	private java.sql.Timestamp dhLiberacao;

	public LiberacaoSolicitada() {
	}

	public LiberacaoSolicitada(BigDecimal chave, String tabela, BigDecimal evento, BigDecimal sequencia, String descricao, BigDecimal vlrLimiteOriginal, BigDecimal vlrTotal,
			BigDecimal vlrAtual, BigDecimal liberador, BigDecimal solicitante) {
		this.chave = chave;
		this.tabela = tabela;
		this.evento = evento;
		this.sequencia = sequencia;
		this.descricao = descricao;
		this.vlrLimiteOriginal = vlrLimiteOriginal;
		this.vlrTotal = vlrTotal;
		this.vlrAtual = vlrAtual;
		this.liberador = liberador;
		this.solicitante = solicitante;
	}

	/** The request as a stored release record (TSILIB) holds it. */
	public static LiberacaoSolicitada createFromVo(br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO vo) {
		LiberacaoSolicitada lib = new LiberacaoSolicitada(vo.asBigDecimal("NUCHAVE"), vo.asString("TABELA"), vo.asBigDecimal("EVENTO"), vo.asBigDecimal("SEQUENCIA"), vo.asString("OBSERVACAO"),
				vo.asBigDecimal("VLRLIMITE"), vo.asBigDecimal("VLRTOTAL"), vo.asBigDecimal("VLRATUAL"), vo.asBigDecimal("CODUSULIB"), vo.asBigDecimal("CODUSUSOLICIT"));
		lib.codTipOper = vo.asBigDecimal("CODTIPOPER");
		lib.codCenCus = vo.asBigDecimal("CODCENCUS");
		return lib;
	}

	public String getDescricao() {
		return descricao;
	}

	public BigDecimal getVlrLimiteOriginal() {
		return vlrLimiteOriginal;
	}

	public BigDecimal getVlrTotal() {
		return vlrTotal;
	}

	public BigDecimal getVlrAtual() {
		return vlrAtual;
	}

	public BigDecimal getSolicitante() {
		return solicitante;
	}

	public BigDecimal getCodTipOper() {
		return codTipOper;
	}

	public void setCodTipOper(BigDecimal codTipOper) {
		this.codTipOper = codTipOper;
	}

	public BigDecimal getCodCenCus() {
		return codCenCus;
	}

	public void setCodCenCus(BigDecimal codCenCus) {
		this.codCenCus = codCenCus;
	}

	public java.sql.Timestamp getDhLiberacao() {
		return dhLiberacao;
	}

	public void setDhLiberacao(java.sql.Timestamp dhLiberacao) {
		this.dhLiberacao = dhLiberacao;
	}
}
