// Stands in for the platform's br.com.meldaria.modelcore.comercial.impostos.LoaderQueryImpostos: the tax engine's class beside which its queries (queAliq.sql) are read.
package br.com.meldaria.modelcore.comercial.impostos;

public class LoaderQueryImpostos {
}
