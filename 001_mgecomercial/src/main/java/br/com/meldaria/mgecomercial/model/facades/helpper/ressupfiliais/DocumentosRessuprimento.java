/*
 * Groups the documents of one resupply run: an exit document and an entry document, each made of a
 * header DynamicVO and a list of item DynamicVOs. Documentos pairs the same two kinds, and
 * ConfigRessuprimento reads the exit items of its list when reducing needed quantities. Item lists
 * are created lazily, so their getters never return null.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.ressupfiliais;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class DocumentosRessuprimento {
    private DocumentoSaida docSaida;
    private DocumentoEntrada docsEntrada;

    /**
     * True only when both documents and both headers are present. The entry field is tested before
     * its getter is used, so this check never creates an empty entry document.
     */
    public boolean isPreenchido() {
        if(docSaida != null && docSaida.cabSaida != null
                && docsEntrada != null && this.getDocsEntrada().getCabEntrada() != null) {
            return true;
        }

        return false;
    }

    /**
     * Creates an empty entry document on first access, so callers can fill it without a null
     * check.
     */
    public DocumentoEntrada getDocsEntrada() {
        if(docsEntrada == null) {
            docsEntrada = new DocumentoEntrada();
        }

        return docsEntrada;
    }

    public void setDocsEntrada(DocumentoEntrada docsEntrada) {
        this.docsEntrada = docsEntrada;
    }

    public DocumentoSaida getDocSaida() {
        return docSaida;
    }

    public void setDocSaida(DocumentoSaida docSaida) {
        this.docSaida = docSaida;
    }

    public static class DocumentoSaida {
        private DynamicVO cabSaida;
        private List<DynamicVO> itensSaida;

        public List<DynamicVO> getItensSaida() {
            if(itensSaida == null)
                itensSaida = new ArrayList<>();

            return itensSaida;
        }

        public void setItensSaida(List<DynamicVO> itensSaida) {
            this.itensSaida = itensSaida;
        }

        public DynamicVO getCabSaida() {
            return cabSaida;
        }

        public void setCabSaida(DynamicVO cabSaida) {
            this.cabSaida = cabSaida;
        }
    }

    /**
     * Used as the list element passed to ConfigRessuprimento.getQtdTotNecessaria, where only
     * saidas is read.
     */
    public static class Documentos {
        DocumentoEntrada entradas;
        DocumentoSaida saidas;

        public DocumentoEntrada getEntradas() {
            return entradas;
        }

        public void setEntradas(DocumentoEntrada entradas) {
            this.entradas = entradas;
        }

        public DocumentoSaida getSaidas() {
            return saidas;
        }

        public void setSaidas(DocumentoSaida saidas) {
            this.saidas = saidas;
        }
    }

    public static class DocumentoEntrada {
        private DynamicVO cabEntrada;
        private List<DynamicVO> itensEntrada;

        public DynamicVO getCabEntrada() {
            return cabEntrada;
        }

        public void setCabEntrada(DynamicVO cabEntrada) {
            this.cabEntrada = cabEntrada;
        }

        public List<DynamicVO> getItensEntrada() {
            if(itensEntrada == null)
                itensEntrada = new ArrayList<>();

            return itensEntrada;
        }

        public void setItensEntrada(List<DynamicVO> itensEntrada) {
            this.itensEntrada = itensEntrada;
        }

        /**
         * Sums QTDNEG over entry items whose CODPROD and CODLOCALORIG compare equal and whose
         * CONTROLE matches exactly with no trimming. Example: two items of the product from local
         * 1 with 2 and 5 give 7. Returns zero if any argument is null.
         */
        public BigDecimal getQtdProdutoEntrada(BigDecimal codProd, BigDecimal codLocal, String controle) {
            BigDecimal qtd = BigDecimal.ZERO;

            if(codProd != null && codLocal != null && controle != null) {
                for (DynamicVO item : getItensEntrada()) {
                    if (item.asBigDecimal("CODPROD").compareTo(codProd) == 0 &&
                            item.asBigDecimal("CODLOCALORIG").compareTo(codLocal) == 0 &&
                            item.asString("CONTROLE").equals(controle)) {
                        qtd = qtd.add(item.asBigDecimal("QTDNEG"));
                    }
                }
            }

            return qtd;
        }
    }
}
