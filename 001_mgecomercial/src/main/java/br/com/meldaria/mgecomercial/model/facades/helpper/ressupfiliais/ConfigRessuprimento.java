/*
 * Holds a resupply configuration decoded from Base64-wrapped JSON, along with needed quantities
 * per company and the available stock entries, and answers quantity questions over them. Products
 * are matched by product code plus control value. Most methods first pass the control through
 * ComercialUtils.trimControleEstoque, while getProdDispUnicos and sinalizarProdDispProporc compare
 * it with plain equals. Needed totals come from produtosReposicao and are reduced by the exit
 * items of generated documents. The merging methods work on clones, so the stored entries keep
 * their quantities; sinalizarProdDispProporc and getProdutosDisponiveis(ProdutoReposicao) do write
 * to entries.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.google.gson.Gson;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ConfigRessuprimento {
    private BigDecimal codEmp;
    private BigDecimal codLocal;
    private BigDecimal codModeloMov;
    private BigDecimal qtdDiasManterHistorico;
    private String localOrigemSelecionado;
    private String tipoRessuprimento;
    private String estoqueDisponivel;
    private String idFiltroEstNecessario;
    private String idFiltroEstDisponivel;
    private String idFiltroProduto;
    private boolean utilizaReserva;
    /**
     * Needed quantities grouped by company code, since getQtdNecessariaProd looks a value up by
     * ProdutoReposicao.getCodEmp. Values are raw Collections of ProdutoReposicao, and the
     * totalling methods tolerate a null value.
     */
    private Map<BigDecimal, Collection> produtosReposicao;
    /**
     * Available stock entries. Several entries may share the same product and control, for example
     * one per local, and the totalling methods add them together.
     */
    private Collection<ProdutoReposicao> produtosDisponiveis;
    private Collection<DynamicVO> sazonsVO;
    private Collection<DynamicVO> ressupDestino;
    private DynamicVO agendamentoTarefaVO;

    /**
     * Gson fills fields by their declared names, so JSON keys must be codEmp, estoqueDisponivel
     * and so on, not the accessor names. Returns null when Base64 decoding yields null.
     */
    static ConfigRessuprimento fromJSON(String json) {
        Gson gson = new Gson();
        byte[] decoded = Base64Impl.decode(json);

        if (decoded != null) {
            return gson.fromJson(new String(decoded), ConfigRessuprimento.class);
        }

        return null;
    }

    /**
     * Builds a probe from the item's CODPROD (null becomes zero) and CONTROLE, then delegates to
     * the ProdutoReposicao overload.
     */
    public BigDecimal getQtdTotNecessaria(DynamicVO itemVO, List<DocumentosRessuprimento.Documentos> ddGerados) {
        ProdutoReposicao produtoNecess = new ProdutoReposicao();
        produtoNecess.setCodProd(BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("CODPROD")));
        produtoNecess.setControle(itemVO.asString("CONTROLE"));

        return getQtdTotNecessaria(produtoNecess, ddGerados);
    }

    /**
     * Adds each company's needed quantity for the product, then subtracts what the generated exit
     * documents already carry. Example: company 1 needs 10 and company 2 needs 5, giving 15; exits
     * of 4 and 3 for the same product and control leave 8. A null probe returns zero.
     */
    public BigDecimal getQtdTotNecessaria(ProdutoReposicao produtoNecess, List<DocumentosRessuprimento.Documentos> ddGerados) {
        BigDecimal qtdNecess = BigDecimal.ZERO;

        if(produtoNecess != null) {
            for (Map.Entry<BigDecimal, Collection> produtoEntry : getProdutosReposicao().entrySet()) {
                Collection<ProdutoReposicao> produtos = produtoEntry.getValue();

                if(produtos != null) {
                    for (ProdutoReposicao produto : produtos) {
                        // The break stops at the first match, so within one company only one entry
                        // per product and control is counted.
                        if (BigDecimalUtil.getValueOrZero(produtoNecess.getCodProd()).compareTo(produto.getCodProd()) == 0 && ComercialUtils.trimControleEstoque(produtoNecess.getControle()).equals(ComercialUtils.trimControleEstoque(produto.getControle()))) {
                            qtdNecess = qtdNecess.add(produto.getQtdProduto());
                            break;
                        }
                    }
                }
            }

            // Exits are subtracted only when some need was found, so a zero need stays zero. If
            // exits exceed the need the result goes negative, for example 5 needed minus 7 shipped
            // gives -2.
            if(qtdNecess.compareTo(BigDecimal.ZERO) > 0 && ddGerados != null) {
                for (DocumentosRessuprimento.Documentos documento : ddGerados) {
                    if (documento != null && documento.getSaidas() != null) {
                        for (DynamicVO itemAtendido : documento.getSaidas().getItensSaida()) {
                            if (BigDecimalUtil.getValueOrZero(produtoNecess.getCodProd()).compareTo(BigDecimalUtil.getValueOrZero(itemAtendido.asBigDecimal("CODPROD"))) == 0
                                    && ComercialUtils.trimControleEstoque(produtoNecess.getControle()).equals(ComercialUtils.trimControleEstoque(itemAtendido.asString("CONTROLE")))) {
                                qtdNecess = qtdNecess.subtract(BigDecimalUtil.getValueOrZero(itemAtendido.asBigDecimal("QTDNEG")));
                            }
                        }
                    }
                }
            }
        }

        return qtdNecess;
    }

    /**
     * Reads a single company's need: the quantity of the first matching entry under the probe's
     * codEmp. Returns zero when codEmp is null, the company has no collection, or nothing matches.
     * Nothing is summed, unlike getQtdTotNecessaria.
     */
    public BigDecimal getQtdNecessariaProd(ProdutoReposicao produtoNecess) {
        BigDecimal qtdNecess = BigDecimal.ZERO;

        if(produtoNecess != null && produtoNecess.getCodEmp() != null) {
            Collection<ProdutoReposicao> produtos = (Collection)this.getProdutosReposicao().get(produtoNecess.getCodEmp());
            if (produtos != null) {
                Iterator produtosIterator = produtos.iterator();

                while(produtosIterator.hasNext()) {
                    ProdutoReposicao produto = (ProdutoReposicao)produtosIterator.next();
                    if (BigDecimalUtil.getValueOrZero(produtoNecess.getCodProd()).compareTo(produto.getCodProd()) == 0 && ComercialUtils.trimControleEstoque(produtoNecess.getControle()).equals(ComercialUtils.trimControleEstoque(produto.getControle()))) {
                        qtdNecess = produto.getQtdProduto();
                        break;
                    }
                }
            }
        }

        return qtdNecess;
    }

    /**
     * Same probe construction as the needed-quantity overload, using CODPROD defaulted to zero and
     * CONTROLE.
     */
    public BigDecimal getQtdTotDisponivel(DynamicVO itemVO) {
        ProdutoReposicao produtoDisp = new ProdutoReposicao();
        produtoDisp.setCodProd(BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("CODPROD")));
        produtoDisp.setControle(itemVO.asString("CONTROLE"));

        return getQtdTotDisponivel(produtoDisp);
    }

    /**
     * Sums every matching entry with no break, so stock split over locals of 3 and 2 gives 5. It
     * iterates produtosDisponiveis directly, so that collection must be set before calling.
     */
    public BigDecimal getQtdTotDisponivel(ProdutoReposicao produtoDisp) {
        BigDecimal qtdDisp = BigDecimal.ZERO;

        for(ProdutoReposicao produto: this.getProdutosDisponiveis()) {
            if(produto.getCodProd().compareTo(BigDecimalUtil.getValueOrZero(produtoDisp.getCodProd())) == 0
                    && ComercialUtils.trimControleEstoque(produto.getControle()).equals(ComercialUtils.trimControleEstoque(produtoDisp.getControle()))) {
                qtdDisp = qtdDisp.add(produto.getQtdProduto());
            }
        }

        return qtdDisp;
    }

    /**
     * Merges needs across all companies into one entry per product and control. Example: product A
     * with the same control needed 3 in company 1 and 4 in company 2 yields a single entry of 7.
     */
    public List calcularTotalNecesProduto(){
        List<ProdutoReposicao> produtosQtdTotalizadas = new ArrayList<>();

        for (Map.Entry<BigDecimal, Collection> produtoEntry : this.getProdutosReposicao().entrySet()) {
            Collection<ProdutoReposicao> produtos = produtoEntry.getValue();

            if(produtos == null){
                continue;
            }

            for (ProdutoReposicao produto : produtos) {
                if (produtosQtdTotalizadas.size() == 0) {
                    // A clone is added so later additions change the copy, not the stored need.
                    // The merged entry keeps the codEmp and codLocal of whichever company the
                    // map's iteration order visits first.
                    produtosQtdTotalizadas.add(produto.buildClone());
                } else {
                    boolean produtoTotalizado = false;
                    for (ProdutoReposicao produtoTot : produtosQtdTotalizadas) {
                        if (BigDecimalUtil.getValueOrZero(produtoTot.getCodProd()).compareTo(produto.getCodProd()) == 0 && ComercialUtils.trimControleEstoque(produtoTot.getControle()).equals(ComercialUtils.trimControleEstoque(produto.getControle()))) {
                            produtoTot.setQtdProduto(produtoTot.getQtdProduto().add(produto.getQtdProduto()));
                            produtoTotalizado = true;
                            break;
                        }
                    }

                    if (!produtoTotalizado) {
                        produtosQtdTotalizadas.add(produto.buildClone());
                    }
                }
            }
        }

        return produtosQtdTotalizadas;
    }

    /**
     * Returns the stored available entries themselves, not copies, for those with a positive
     * quantity matching the probe. Returns an empty list when the collection, the probe's code or
     * its control is null.
     */
    public List<ProdutoReposicao> getProdutosDisponiveis(ProdutoReposicao produtoParaCons) {
        List<ProdutoReposicao> produtos = new ArrayList<>();

        if(produtosDisponiveis != null && produtoParaCons.getCodProd() != null && produtoParaCons.getControle() != null) {
            for (ProdutoReposicao produtoDisp : produtosDisponiveis) {
                if (produtoDisp.getQtdProduto().compareTo(BigDecimal.ZERO) > 0) {
                    if (produtoParaCons.getCodProd().compareTo(produtoDisp.getCodProd()) == 0
                            && ComercialUtils.trimControleEstoque(produtoParaCons.getControle()).equals(ComercialUtils.trimControleEstoque(produtoDisp.getControle()))) {

                        produtos.add(produtoDisp);
                        // Adds to whatever qtdTotProdDisp the probe already holds. Calling this
                        // twice with the same probe counts the stock twice unless the field is
                        // reset between calls.
                        produtoParaCons.setQtdTotProdDisp(produtoParaCons.getQtdTotProdDisp().add(produtoDisp.getQtdProduto()));
                    }
                }
            }
        }

        return produtos;
    }

    /**
     * For each product and control, compares total need across all companies with total available
     * stock. When need is greater and the stock setting is "PROPORCIONAL", it flags every
     * available entry of that product for proportional split. Example: available 6+4=10 against
     * needs 8+5=13 marks both entries. Flags are only ever set to true here, never cleared.
     */
    public void sinalizarProdDispProporc(){
        if(this.produtosDisponiveis != null && this.produtosReposicao != null) {
            List<ProdutoReposicao> produtosDispUnicos = this.getProdDispUnicos();
            for(ProdutoReposicao prodDispUnico: produtosDispUnicos){
                BigDecimal totalNeces = BigDecimal.ZERO;

                for(Map.Entry<BigDecimal, Collection> empresaProdutosEntry: this.produtosReposicao.entrySet()){
                    Collection<ProdutoReposicao> produtosNeces = empresaProdutosEntry.getValue();

                    for(ProdutoReposicao prodNeces: produtosNeces){
                        if(prodDispUnico.getCodProd().compareTo(prodNeces.getCodProd()) == 0
                                && prodDispUnico.getControle().equals(prodNeces.getControle())){
                            totalNeces = totalNeces.add(prodNeces.getQtdProduto());
                        }
                    }
                }

                if(totalNeces.compareTo(prodDispUnico.getQtdProduto()) > 0
                        && "PROPORCIONAL".equals(this.getConfigEstoqueDisponivel())){
                    for(ProdutoReposicao prodDisp: this.produtosDisponiveis){
                        if(prodDisp.getCodProd().compareTo(prodDispUnico.getCodProd()) == 0
                                && prodDisp.getControle().equals(prodDispUnico.getControle())){
                            prodDisp.setProporcionalizar(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Merges available entries into one clone per product and control, summing quantities on the
     * clone, so produtosDisponiveis keeps its original quantities.
     */
    public List getProdDispUnicos(){
        List<ProdutoReposicao> produtosDispUnicos = new ArrayList<>();

        if(this.produtosDisponiveis != null){
            for(ProdutoReposicao prodDisp: produtosDisponiveis){
                boolean incluido = false;

                for(ProdutoReposicao prodDispUnico: produtosDispUnicos){
                    if(prodDisp.getCodProd().compareTo(prodDispUnico.getCodProd()) == 0
                            && prodDisp.getControle().equals(prodDispUnico.getControle())){
                        incluido = true;
                        prodDispUnico.setQtdProduto(prodDispUnico.getQtdProduto().add(prodDisp.getQtdProduto()));
                        break;
                    }
                }

                if(!incluido){
                    produtosDispUnicos.add(prodDisp.buildClone());
                }
            }
        }

        return produtosDispUnicos;
    }

   /**
    * Non-static inner class, so creating one needs an enclosing ConfigRessuprimento instance.
    */
   public class ProdutosReposicao{
        BigDecimal codEmp;
        List<ProdutoReposicao> produtoReposicao;

        public ProdutosReposicao(BigDecimal codEmp, List<ProdutoReposicao> produtoReposicao) {
            this.codEmp = codEmp;
            this.produtoReposicao = produtoReposicao;
        }

        public BigDecimal getCodEmp() {
            return codEmp;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public Collection<ProdutoReposicao> getProdutoReposicao() {
            return produtoReposicao;
        }

        public void setProdutoReposicao(List<ProdutoReposicao> produtoReposicao) {
            this.produtoReposicao = produtoReposicao;
        }
    }

    /**
     * Created lazily as a LinkedList. The setter accepts any Collection, but this getter casts to
     * List, so only List values can be read back.
     */
    public List<DynamicVO> getRessupDestino() {
        if (this.ressupDestino == null) {
            this.ressupDestino = new LinkedList();
        }

        return (List) this.ressupDestino;
    }

    public void setRessupDestino(Collection<DynamicVO> ressupDestino) {
        this.ressupDestino = ressupDestino;
    }

    public String getIdFiltroEstNecessario() {
        return idFiltroEstNecessario;
    }

    public void setIdFiltroEstNecessario(String idFiltroEstNecessario) {
        this.idFiltroEstNecessario = idFiltroEstNecessario;
    }

    public String getIdFiltroEstDisponivel() {
        return idFiltroEstDisponivel;
    }

    public void setIdFiltroEstDisponivel(String idFiltroEstDisponivel) {
        this.idFiltroEstDisponivel = idFiltroEstDisponivel;
    }

    public String getIdFiltroProduto() {
        return idFiltroProduto;
    }

    public void setIdFiltroProduto(String idFiltroProduto) {
        this.idFiltroProduto = idFiltroProduto;
    }

    public Collection<ProdutoReposicao> getProdutosDisponiveis() {
        return produtosDisponiveis;
    }

    public void setProdutosDisponiveis(Collection<ProdutoReposicao> produtosDisponiveis) {
        this.produtosDisponiveis = produtosDisponiveis;
    }

    public BigDecimal getCodLocal() {
        return codLocal;
    }

    public void setCodLocal(BigDecimal codLocal) {
        this.codLocal = codLocal;
    }

    /**
     * Lazily created, so callers can add to it without a null check.
     */
    public Collection<DynamicVO> getSazonsVO() {
        if(sazonsVO == null){
            sazonsVO = new ArrayList<>();
        }

        return sazonsVO;
    }

    public void setSazonsVO(Collection<DynamicVO> sazonsVO) {
        this.sazonsVO = sazonsVO;
    }

    public DynamicVO getAgendamentoTarefaVO() {
        return agendamentoTarefaVO;
    }

    public void setAgendamentoTarefaVO(DynamicVO agendamentoTarefaVO) {
        this.agendamentoTarefaVO = agendamentoTarefaVO;
    }

    /**
     * Lazily creates an empty HashMap, which means the totalling methods that call this getter
     * never iterate a null map.
     */
    public Map<BigDecimal, Collection> getProdutosReposicao() {
        if(this.produtosReposicao == null){
            this.produtosReposicao = new HashMap<>();
        }
        return produtosReposicao;
    }

    public void setProdutosReposicao(Map<BigDecimal, Collection> produtosReposicao) {
        this.produtosReposicao = produtosReposicao;
    }

    /**
     * A missing company code is replaced by zero and stored, so later reads also return zero.
     */
    public BigDecimal getCodEmp() {
        if(codEmp == null){
            codEmp = BigDecimal.ZERO;
        }

        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public BigDecimal getCodModeloMov() {
        return codModeloMov;
    }

    public void setCodModeloMov(BigDecimal codModeloMov) {
        this.codModeloMov = codModeloMov;
    }

    public BigDecimal getQtdDiasManterHistorico() {
        return qtdDiasManterHistorico;
    }

    public void setQtdDiasManterHistorico(BigDecimal qtdDiasManterHistorico) {
        this.qtdDiasManterHistorico = qtdDiasManterHistorico;
    }

    public String getLocalOrigemSelecionado() {
        return localOrigemSelecionado;
    }

    public void setLocalOrigemSelecionado(String localOrigemSelecionado) {
        this.localOrigemSelecionado = localOrigemSelecionado;
    }

    public String getTipoRessuprimento() {
        return tipoRessuprimento;
    }

    public void setTipoRessuprimento(String tipoRessuprimento) {
        this.tipoRessuprimento = tipoRessuprimento;
    }

    /**
     * Backed by the estoqueDisponivel field. sinalizarProdDispProporc compares this value against
     * "PROPORCIONAL".
     */
    public String getConfigEstoqueDisponivel() {
        return estoqueDisponivel;
    }

    public void setConfigEstoqueDisponivel(String configEstoqueDisponivel) {
        this.estoqueDisponivel = configEstoqueDisponivel;
    }

    public boolean isUtilizaReserva() {
        return utilizaReserva;
    }

    public void setUtilizaReserva(boolean utilizaReserva) {
        this.utilizaReserva = utilizaReserva;
    }
}
