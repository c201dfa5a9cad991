// Stands in for the platform's br.com.meldaria.jape.vo.PrePersistEntityState: the state of an entity about to be saved: its new and old value objects.
package br.com.meldaria.jape.vo;

public class PrePersistEntityState {
}
