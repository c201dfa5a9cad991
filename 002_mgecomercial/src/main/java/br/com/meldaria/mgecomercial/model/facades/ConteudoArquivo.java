/*
 * Package-private record of a file's header fields, its pedidos keyed by String and the included
 * and rejected counts derived from them.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class ConteudoArquivo {
    String cnpj;
    String qtdInclusoes;
    String nomeArquivo;

    BigDecimal nuImp;
    BigDecimal codParc;
    String nomeParc;
    BigDecimal codParcTransp;
    String tipoVtp;
    BigDecimal codVtp;
    BigDecimal codVend;

    int qtdIncluida;
    int qtdNaoIncluida;

    Map<String, Pedido> pedidos = new HashMap<>();

    /**
     * Adds to the counters without resetting them, so calling it again counts every pedido a
     * second time; for example, three pedidos with one hasErro set give qtdIncluida 2 and
     * qtdNaoIncluida 1 after a single call.
     */
    public void resolveQtdInclusao(){
        for (Map.Entry<String, Pedido> e : pedidos.entrySet()) {
            Pedido p = e.getValue();
            if(p.hasErro) {
                qtdNaoIncluida++;
            }
            else {
                qtdIncluida++;
            }
        }
    }
}
