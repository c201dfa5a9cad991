// Stands in for the platform's br.com.meldaria.jape.wrapper.fluid.FluidCreateVO: a fluid creation of an entity's row.
package br.com.meldaria.jape.wrapper.fluid;

public class FluidCreateVO {
}
