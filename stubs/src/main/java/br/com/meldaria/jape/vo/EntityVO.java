// Stands in for the platform's br.com.meldaria.jape.vo.EntityVO: a value object of an entity.
package br.com.meldaria.jape.vo;

public interface EntityVO {
}
