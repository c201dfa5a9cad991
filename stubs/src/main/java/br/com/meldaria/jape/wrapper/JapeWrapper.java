// Stands in for the platform's br.com.meldaria.jape.wrapper.JapeWrapper: an entity's data access through the fluid API.
package br.com.meldaria.jape.wrapper;

public class JapeWrapper {
}
