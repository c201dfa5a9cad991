/*
 * Mutable holder for one run of the average ICMS ST base calculation, extending DefaultProcessInfo
 * so it can be passed to BackgroundProcess as the process's info object. In the shown code, the
 * service method fills the type, nroUnico, dtRef, codProd, codUsuario, ehJob, idProc and pkTela,
 * then hands this same instance to the CalculoMediaBcIcmsStProcess constructor and to addProcess.
 * Fields the service does not set stay null until something else assigns them.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.util.DefaultProcessInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;

@SuppressWarnings("serial")
public class CalculoMediaBcIcmsSTBean extends DefaultProcessInfo {

	/**
	 * Taken from the request's "nroUnico" attribute, read as zero rather than null when the
	 * attribute is absent.
	 */
	private BigDecimal nroUnico;
	/**
	 * Reference date with its time part cleared, so every request for the same day gives the same
	 * value and therefore the same pkTela.
	 */
	private Timestamp dtRef;
	/**
	 * Read from the "codProd" attribute, zero when it is absent.
	 */
	private BigDecimal codProd;
	private BigDecimal codProdEmProcessamento;
	private String codVol;
	/**
	 * Set to "N" by the service entry point, so runs started through that path are marked as not
	 * coming from a job.
	 */
	private String ehJob;
	private BigDecimal codEmp;
	private String lisProdExc;
	/**
	 * Filled from the request attribute "codUsu", not "codUsuario"; zero when absent.
	 */
	private BigDecimal codUsuario;
	private String substCompVend;
	private String substVenda;
	private String substCompra;
	private BigDecimal somaQtde;
	private BigDecimal somaValor;
	private BigDecimal tipobusca;
	/**
	 * Deduplication key built as "CalculoMediaBcIcmsST" plus the DDMMYY form of dtRef, so every
	 * request for the same reference day yields the same key. The service uses it to find an
	 * already running process for that day.
	 */
	private String pkTela;
	/**
	 * Upper-cased UID when a new process is queued; overwritten with the running process's id when
	 * one with the same pkTela already exists.
	 */
	private String idProc;
	/**
	 * First and last day of the month window being summed.
	 */
	private Timestamp dtInicial;
	private Timestamp dtFinal;

	public BigDecimal getNroUnico() {
		return nroUnico;
	}

	public void setNroUnico(BigDecimal nroUnico) {
		this.nroUnico = nroUnico;
	}

	public Timestamp getDtRef() {
		return dtRef;
	}

	public void setDtRef(Timestamp dtRef) {
		this.dtRef = dtRef;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public String getEhJob() {
		return ehJob;
	}

	public void setEhJob(String ehJob) {
		this.ehJob = ehJob;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public String getLisProdExc() {
		return lisProdExc;
	}

	public void setLisProdExc(String lisProdExc) {
		this.lisProdExc = lisProdExc;
	}

	public String getSubstCompVend() {
		return substCompVend;
	}

	public void setSubstCompVend(String substCompVend) {
		this.substCompVend = substCompVend;
	}

	public String getSubstVenda() {
		return substVenda;
	}

	public void setSubstVenda(String substVenda) {
		this.substVenda = substVenda;
	}

	public String getSubstCompra() {
		return substCompra;
	}

	public void setSubstCompra(String substCompra) {
		this.substCompra = substCompra;
	}

	public BigDecimal getSomaQtde() {
		return somaQtde;
	}

	public void setSomaQtde(BigDecimal somaQtde) {
		this.somaQtde = somaQtde;
	}

	public BigDecimal getSomaValor() {
		return somaValor;
	}

	public void setSomaValor(BigDecimal somaValor) {
		this.somaValor = somaValor;
	}

	public String getCodVol() {
		return codVol;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public BigDecimal getCodUsuario() {
		return codUsuario;
	}

	public void setCodUsuario(BigDecimal codUsuario) {
		this.codUsuario = codUsuario;
	}

	public BigDecimal getCodProdEmProcessamento() {
		return codProdEmProcessamento;
	}

	public void setCodProdEmProcessamento(BigDecimal codProdEmProcessamento) {
		this.codProdEmProcessamento = codProdEmProcessamento;
	}

	public BigDecimal getTipobusca() {
		return tipobusca;
	}

	public void setTipobusca(BigDecimal tipobusca) {
		this.tipobusca = tipobusca;
	}

	public String getPkTela() {
		return pkTela;
	}

	public void setPkTela(String pkTela) {
		this.pkTela = pkTela;
	}

	public String getIdProc() {
		return idProc;
	}

	public void setIdProc(String idProc) {
		this.idProc = idProc;
	}

	public Timestamp getDtInicial() {
		return dtInicial;
	}

	public void setDtInicial(Timestamp dtInicial) {
		this.dtInicial = dtInicial;
	}

	public Timestamp getDtFinal() {
		return dtFinal;
	}

	public void setDtFinal(Timestamp dtFinal) {
		this.dtFinal = dtFinal;
	}

}
