package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

/** A context in which a price table applies (a company, partner, payment type, ...): its fields name it. */
public abstract class ContextoTabelaPreco {
}
