package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** CalculoCustoBaseadoFinanceiroSP from the host's start. */
public class CalculoCustoBaseadoFinanceiroSPBeanTest extends HostTestSupport {

	@Test
	public void converterFiltroDelphi2JavaTrocaRotulosEOperadores() throws Throwable {
		sql("INSERT INTO TSIFOR (TIPFORM, CODFORM, FORMULA) VALUES ('C', 1, '( :Cód.Natureza: = 10 ) .E. ( :Cód.Empresa: = #1# )')",
				"INSERT INTO TSIFOR (TIPFORM, CODFORM, FORMULA) VALUES ('R', 2, '( :Cód.Parceiro: = 7 ) .OU. ( :Cód.Projeto: = 0 )')");
		assertEquals("( Financeiro.CODNAT = 10 )  AND  ( Financeiro.CODEMP = 1 )", call("CalculoCustoBaseadoFinanceiroSP.converterFiltroDelphi2Java", "<requestBody><params codForm='1' tipForm='C'/></requestBody>").getChildText("formula"));
		assertEquals("( CabecalhoNota.CODPARC = 7 )  OR  ( CabecalhoNota.CODPROJ = 0 )", call("CalculoCustoBaseadoFinanceiroSP.converterFiltroDelphi2Java", "<requestBody><params codForm='2' tipForm='R'/></requestBody>").getChildText("formula"));
	}
}
