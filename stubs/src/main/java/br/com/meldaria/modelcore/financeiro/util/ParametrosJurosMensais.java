// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.ParametrosJurosMensais: the interest, fine and discount settings of receivable and payable (Desp) titles.
package br.com.meldaria.modelcore.financeiro.util;

public class ParametrosJurosMensais {

	public enum TipoJuro {
		SIMPLES, COMPOSTO
	}

	private int diasCarencia;
	private int diasCarenciaDesp;
	private boolean ignorarAtualizacaoPelaMoeda;
	private boolean ignorarAtualizacaoPelaMoedaDesp;
	private boolean manterDescAntesVenc;
	private boolean manterDescAntesVencDesp;
	private boolean manterDescNoVenc;
	private boolean manterDescNoVencDesp;
	private double percDesc;
	private double percDescDesp;
	private double percJuro;
	private double percJuroDesp;
	private double percMulta;
	private double percMultaDesp;
	private boolean recalcularJurosAposVenc;
	private boolean recalcularJurosAposVencDesp;
	private boolean recalcularMultaAposVenc;
	private boolean recalcularMultaAposVencDesp;
	private TipoJuro tipoJuro;
	private TipoJuro tipoJuroDesp;
	private boolean zerarDescAposXDiasVenc;
	private boolean zerarDescAposXDiasVencDesp;
	private boolean zerarDescAteXDiasVenc;
	private boolean zerarDescAteXDiasVencDesp;
	private boolean zerarJurosAntesVenc;
	private boolean zerarJurosAntesVencDesp;
	private boolean zerarJurosAteXDiasVenc;
	private boolean zerarJurosAteXDiasVencDesp;
	private boolean zerarJurosNoVenc;
	private boolean zerarJurosNoVencDesp;
	private boolean zerarMultaAntesVenc;
	private boolean zerarMultaAntesVencDesp;
	private boolean zerarMultaAteXDiasVenc;
	private boolean zerarMultaAteXDiasVencDesp;
	private boolean zerarMultaNoVenc;
	private boolean zerarMultaNoVencDesp;

	public int getDiasCarencia() {
		return diasCarencia;
	}

	public void setDiasCarencia(int diasCarencia) {
		this.diasCarencia = diasCarencia;
	}

	public int getDiasCarenciaDesp() {
		return diasCarenciaDesp;
	}

	public void setDiasCarenciaDesp(int diasCarenciaDesp) {
		this.diasCarenciaDesp = diasCarenciaDesp;
	}

	public boolean isIgnorarAtualizacaoPelaMoeda() {
		return ignorarAtualizacaoPelaMoeda;
	}

	public void setIgnorarAtualizacaoPelaMoeda(boolean ignorarAtualizacaoPelaMoeda) {
		this.ignorarAtualizacaoPelaMoeda = ignorarAtualizacaoPelaMoeda;
	}

	public boolean isIgnorarAtualizacaoPelaMoedaDesp() {
		return ignorarAtualizacaoPelaMoedaDesp;
	}

	public void setIgnorarAtualizacaoPelaMoedaDesp(boolean ignorarAtualizacaoPelaMoedaDesp) {
		this.ignorarAtualizacaoPelaMoedaDesp = ignorarAtualizacaoPelaMoedaDesp;
	}

	public boolean isManterDescAntesVenc() {
		return manterDescAntesVenc;
	}

	public void setManterDescAntesVenc(boolean manterDescAntesVenc) {
		this.manterDescAntesVenc = manterDescAntesVenc;
	}

	public boolean isManterDescAntesVencDesp() {
		return manterDescAntesVencDesp;
	}

	public void setManterDescAntesVencDesp(boolean manterDescAntesVencDesp) {
		this.manterDescAntesVencDesp = manterDescAntesVencDesp;
	}

	public boolean isManterDescNoVenc() {
		return manterDescNoVenc;
	}

	public void setManterDescNoVenc(boolean manterDescNoVenc) {
		this.manterDescNoVenc = manterDescNoVenc;
	}

	public boolean isManterDescNoVencDesp() {
		return manterDescNoVencDesp;
	}

	public void setManterDescNoVencDesp(boolean manterDescNoVencDesp) {
		this.manterDescNoVencDesp = manterDescNoVencDesp;
	}

	public double getPercDesc() {
		return percDesc;
	}

	public void setPercDesc(double percDesc) {
		this.percDesc = percDesc;
	}

	public double getPercDescDesp() {
		return percDescDesp;
	}

	public void setPercDescDesp(double percDescDesp) {
		this.percDescDesp = percDescDesp;
	}

	public double getPercJuro() {
		return percJuro;
	}

	public void setPercJuro(double percJuro) {
		this.percJuro = percJuro;
	}

	public double getPercJuroDesp() {
		return percJuroDesp;
	}

	public void setPercJuroDesp(double percJuroDesp) {
		this.percJuroDesp = percJuroDesp;
	}

	public double getPercMulta() {
		return percMulta;
	}

	public void setPercMulta(double percMulta) {
		this.percMulta = percMulta;
	}

	public double getPercMultaDesp() {
		return percMultaDesp;
	}

	public void setPercMultaDesp(double percMultaDesp) {
		this.percMultaDesp = percMultaDesp;
	}

	public boolean isRecalcularJurosAposVenc() {
		return recalcularJurosAposVenc;
	}

	public void setRecalcularJurosAposVenc(boolean recalcularJurosAposVenc) {
		this.recalcularJurosAposVenc = recalcularJurosAposVenc;
	}

	public boolean isRecalcularJurosAposVencDesp() {
		return recalcularJurosAposVencDesp;
	}

	public void setRecalcularJurosAposVencDesp(boolean recalcularJurosAposVencDesp) {
		this.recalcularJurosAposVencDesp = recalcularJurosAposVencDesp;
	}

	public boolean isRecalcularMultaAposVenc() {
		return recalcularMultaAposVenc;
	}

	public void setRecalcularMultaAposVenc(boolean recalcularMultaAposVenc) {
		this.recalcularMultaAposVenc = recalcularMultaAposVenc;
	}

	public boolean isRecalcularMultaAposVencDesp() {
		return recalcularMultaAposVencDesp;
	}

	public void setRecalcularMultaAposVencDesp(boolean recalcularMultaAposVencDesp) {
		this.recalcularMultaAposVencDesp = recalcularMultaAposVencDesp;
	}

	public TipoJuro getTipoJuro() {
		return tipoJuro;
	}

	public void setTipoJuro(TipoJuro tipoJuro) {
		this.tipoJuro = tipoJuro;
	}

	public TipoJuro getTipoJuroDesp() {
		return tipoJuroDesp;
	}

	public void setTipoJuroDesp(TipoJuro tipoJuroDesp) {
		this.tipoJuroDesp = tipoJuroDesp;
	}

	public boolean isZerarDescAposXDiasVenc() {
		return zerarDescAposXDiasVenc;
	}

	public void setZerarDescAposXDiasVenc(boolean zerarDescAposXDiasVenc) {
		this.zerarDescAposXDiasVenc = zerarDescAposXDiasVenc;
	}

	public boolean isZerarDescAposXDiasVencDesp() {
		return zerarDescAposXDiasVencDesp;
	}

	public void setZerarDescAposXDiasVencDesp(boolean zerarDescAposXDiasVencDesp) {
		this.zerarDescAposXDiasVencDesp = zerarDescAposXDiasVencDesp;
	}

	public boolean isZerarDescAteXDiasVenc() {
		return zerarDescAteXDiasVenc;
	}

	public void setZerarDescAteXDiasVenc(boolean zerarDescAteXDiasVenc) {
		this.zerarDescAteXDiasVenc = zerarDescAteXDiasVenc;
	}

	public boolean isZerarDescAteXDiasVencDesp() {
		return zerarDescAteXDiasVencDesp;
	}

	public void setZerarDescAteXDiasVencDesp(boolean zerarDescAteXDiasVencDesp) {
		this.zerarDescAteXDiasVencDesp = zerarDescAteXDiasVencDesp;
	}

	public boolean isZerarJurosAntesVenc() {
		return zerarJurosAntesVenc;
	}

	public void setZerarJurosAntesVenc(boolean zerarJurosAntesVenc) {
		this.zerarJurosAntesVenc = zerarJurosAntesVenc;
	}

	public boolean isZerarJurosAntesVencDesp() {
		return zerarJurosAntesVencDesp;
	}

	public void setZerarJurosAntesVencDesp(boolean zerarJurosAntesVencDesp) {
		this.zerarJurosAntesVencDesp = zerarJurosAntesVencDesp;
	}

	public boolean isZerarJurosAteXDiasVenc() {
		return zerarJurosAteXDiasVenc;
	}

	public void setZerarJurosAteXDiasVenc(boolean zerarJurosAteXDiasVenc) {
		this.zerarJurosAteXDiasVenc = zerarJurosAteXDiasVenc;
	}

	public boolean isZerarJurosAteXDiasVencDesp() {
		return zerarJurosAteXDiasVencDesp;
	}

	public void setZerarJurosAteXDiasVencDesp(boolean zerarJurosAteXDiasVencDesp) {
		this.zerarJurosAteXDiasVencDesp = zerarJurosAteXDiasVencDesp;
	}

	public boolean isZerarJurosNoVenc() {
		return zerarJurosNoVenc;
	}

	public void setZerarJurosNoVenc(boolean zerarJurosNoVenc) {
		this.zerarJurosNoVenc = zerarJurosNoVenc;
	}

	public boolean isZerarJurosNoVencDesp() {
		return zerarJurosNoVencDesp;
	}

	public void setZerarJurosNoVencDesp(boolean zerarJurosNoVencDesp) {
		this.zerarJurosNoVencDesp = zerarJurosNoVencDesp;
	}

	public boolean isZerarMultaAntesVenc() {
		return zerarMultaAntesVenc;
	}

	public void setZerarMultaAntesVenc(boolean zerarMultaAntesVenc) {
		this.zerarMultaAntesVenc = zerarMultaAntesVenc;
	}

	public boolean isZerarMultaAntesVencDesp() {
		return zerarMultaAntesVencDesp;
	}

	public void setZerarMultaAntesVencDesp(boolean zerarMultaAntesVencDesp) {
		this.zerarMultaAntesVencDesp = zerarMultaAntesVencDesp;
	}

	public boolean isZerarMultaAteXDiasVenc() {
		return zerarMultaAteXDiasVenc;
	}

	public void setZerarMultaAteXDiasVenc(boolean zerarMultaAteXDiasVenc) {
		this.zerarMultaAteXDiasVenc = zerarMultaAteXDiasVenc;
	}

	public boolean isZerarMultaAteXDiasVencDesp() {
		return zerarMultaAteXDiasVencDesp;
	}

	public void setZerarMultaAteXDiasVencDesp(boolean zerarMultaAteXDiasVencDesp) {
		this.zerarMultaAteXDiasVencDesp = zerarMultaAteXDiasVencDesp;
	}

	public boolean isZerarMultaNoVenc() {
		return zerarMultaNoVenc;
	}

	public void setZerarMultaNoVenc(boolean zerarMultaNoVenc) {
		this.zerarMultaNoVenc = zerarMultaNoVenc;
	}

	public boolean isZerarMultaNoVencDesp() {
		return zerarMultaNoVencDesp;
	}

	public void setZerarMultaNoVencDesp(boolean zerarMultaNoVencDesp) {
		this.zerarMultaNoVencDesp = zerarMultaNoVencDesp;
	}
}
