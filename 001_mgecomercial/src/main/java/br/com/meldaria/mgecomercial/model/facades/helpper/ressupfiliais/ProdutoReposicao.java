/*
 * Holds one product line in resupply: company, local, product code, control, and quantities for
 * need, availability, grouping and proportional split, plus a proportional flag. qtdProduto,
 * qtdTotProdDisp and qtdTotProdDispOriginal read as zero when unset, so callers can add to them
 * directly. The other quantities may be null. buildClone supplies the copies that
 * ConfigRessuprimento merges, so the stored entries keep their own values.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais;

import java.math.BigDecimal;

public class ProdutoReposicao {
    private BigDecimal codEmp;
    private BigDecimal codLocal;
    private BigDecimal codProd;
    private BigDecimal qtdProduto;
    private BigDecimal qtdTotProdDisp;
    private BigDecimal qtdTotProdDispOriginal;
    private BigDecimal qtdTotProdNecess;
    private BigDecimal qtdTotProdNecesOriginal;
    private BigDecimal qtdAgrupada;
    private BigDecimal qtdProporcional;
    private BigDecimal prioridade;
    private String controle;
    private boolean proporcionalizar;
    private boolean realizarAgrupParaBaixo;

    public boolean isRealizarAgrupParaBaixo() {
        return realizarAgrupParaBaixo;
    }

    public void setRealizarAgrupParaBaixo(boolean realizarAgrupParaBaixo) {
        this.realizarAgrupParaBaixo = realizarAgrupParaBaixo;
    }

    public BigDecimal getQtdTotProdNecesOriginal() {
        return qtdTotProdNecesOriginal;
    }

    public void setQtdTotProdNecesOriginal(BigDecimal qtdTotProdNecesOriginal) {
        this.qtdTotProdNecesOriginal = qtdTotProdNecesOriginal;
    }

    public BigDecimal getQtdTotProdDispOriginal() {
        if(qtdTotProdDispOriginal == null){
            qtdTotProdDispOriginal = BigDecimal.ZERO;
        }

        return qtdTotProdDispOriginal;
    }

    public void setQtdTotProdDispOriginal(BigDecimal qtdTotProdDispOriginal) {
        this.qtdTotProdDispOriginal = qtdTotProdDispOriginal;
    }

    public BigDecimal getQtdProporcional() {
        return qtdProporcional;
    }

    public void setQtdProporcional(BigDecimal qtdProporcional) {
        this.qtdProporcional = qtdProporcional;
    }

    public boolean isProporcionalizar() {
        return proporcionalizar;
    }

    public void setProporcionalizar(boolean proporcionalizar) {
        this.proporcionalizar = proporcionalizar;
    }

    public BigDecimal getQtdAgrupada() {
        return qtdAgrupada;
    }

    public void setQtdAgrupada(BigDecimal qtdAgrupada) {
        this.qtdAgrupada = qtdAgrupada;
    }

    public BigDecimal getQtdTotProdDisp() {
        if(qtdTotProdDisp == null){
            qtdTotProdDisp = BigDecimal.ZERO;
        }

        return qtdTotProdDisp;
    }

    public void setQtdTotProdDisp(BigDecimal qtdTotProdDisp) {
        this.qtdTotProdDisp = qtdTotProdDisp;
    }

    public BigDecimal getQtdTotProdNecess() {
        return qtdTotProdNecess;
    }

    public void setQtdTotProdNecess(BigDecimal qtdTotProdNecess) {
        this.qtdTotProdNecess = qtdTotProdNecess;
    }

    public BigDecimal getCodLocal() {
        return codLocal;
    }

    public void setCodLocal(BigDecimal codLocal) {
        this.codLocal = codLocal;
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

    /**
     * A null quantity is replaced by zero and stored. The totalling code in ConfigRessuprimento
     * relies on this to add without null checks.
     */
    public BigDecimal getQtdProduto() {
        if(qtdProduto == null){
            qtdProduto = BigDecimal.ZERO;
        }
        return qtdProduto;
    }

    public void setQtdProduto(BigDecimal qtdReposicao) {
        this.qtdProduto = qtdReposicao;
    }

    public String getControle() {
        return controle;
    }

    public void setControle(String controle) {
        this.controle = controle;
    }

    public BigDecimal getPrioridade() {
        return prioridade;
    }

    public void setPrioridade(BigDecimal prioridade) {
        this.prioridade = prioridade;
    }

    /**
     * Copies identity, control, qtdAgrupada, qtdProduto, qtdTotProdDisp, qtdTotProdNecess and
     * prioridade. The two Original quantities, qtdProporcional and both flags are left at their
     * defaults. BigDecimal values are immutable, so adding to a clone's quantity replaces its
     * value without touching the source.
     */
    public ProdutoReposicao buildClone() {
        ProdutoReposicao prodRep = new ProdutoReposicao();
        prodRep.setCodEmp(codEmp);
        prodRep.setCodProd(codProd);
        prodRep.setCodLocal(codLocal);
        prodRep.setControle(controle);
        prodRep.setQtdAgrupada(qtdAgrupada);
        prodRep.setQtdProduto(qtdProduto);
        prodRep.setQtdTotProdDisp(qtdTotProdDisp);
        prodRep.setQtdTotProdNecess(qtdTotProdNecess);
        prodRep.setPrioridade(prioridade);

        return prodRep;
    }
}
