// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo: a print job's description (plain stand-in).
package br.com.meldaria.modelcore.comercial.util.print.model;

public class PrintInfo {
}
