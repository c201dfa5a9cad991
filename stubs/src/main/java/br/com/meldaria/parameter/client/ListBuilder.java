// Stands in for the platform's br.com.meldaria.parameter.client.ListBuilder: the parameter lists' builder.
package br.com.meldaria.parameter.client;

public class ListBuilder {
}
