// Stands in for the platform's br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO: a fluid update of an entity's row.
package br.com.meldaria.jape.wrapper.fluid;

public class FluidUpdateVO {
}
