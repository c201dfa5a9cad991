/*
 * Drives the price and cost recalculation services through the dispatcher, each test on its own
 * seeded database. It reads back company 1's pricing codes and checks the messages the
 * recalculations return when no product rows are seeded.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** RecalculoPrecosSP and RecalculoCustosSP from the host's start (the engine that recalculates is the platform's). */
public class RecalculoPrecosCustosSPBeanTest extends HostTestSupport {

	@Test
	public void recalculoPrecos() throws Throwable {
		sql("INSERT INTO TGFEMP (CODEMP, CODFORMPREC, CODTABCALC) VALUES (1, 4, 9)");
		// getInfoEmpresa reports the seeded CODFORMPREC and CODTABCALC as codFormPrec and
		// codTabCalc. Joining them with a slash checks both in one assertion, so 4 and 9 give 4/9.
		Element empresa = call("RecalculoPrecosSP.getInfoEmpresa", "<requestBody><empresa codEmp='1'/></requestBody>").getChild("empresa");
		assertEquals("4/9", empresa.getChildText("codFormPrec") + "/" + empresa.getChildText("codTabCalc"));
		// The criterion filters by a custom expression with one integer parameter, binding 100 to
		// CODPROD. No product rows exist, so the recalculation of table 9 alters nothing.
		assertEquals("Nenhum registro foi alterado.", call("RecalculoPrecosSP.recalcularPrecoTabela", "<requestBody><criterio codTab='9'><exprPersonal>this.CODPROD = ?</exprPersonal><paramsPersonal><p type='I'>100</p></paramsPersonal></criterio></requestBody>").getChildText("msg"));
	}

	@Test
	public void recalculoCustos() throws Throwable {
		// One criterion body serves all three cost calls, with codLocal 0 and dtIni 01/01/2021.
		// The controle value is passed exactly as written.
		String criterio = "<requestBody><criterio dtIni='01/01/2021' codLocal='0' controle='${SPACE}'><exprPersonal>this.CODPROD = ?</exprPersonal><paramsPersonal><p type='I'>100</p></paramsPersonal></criterio></requestBody>";
		assertEquals("Nenhum registro foi alterado.", call("RecalculoCustosSP.calcularCustoMedio", criterio).getChildText("msg"));
		assertEquals("Nenhum registro foi alterado.", call("RecalculoCustosSP.calcularCustoEntrada", criterio).getChildText("msg"));
		// excluirCustos reports deletions rather than alterations, so its message for an empty
		// result differs from the other two.
		assertEquals("Nenhum registro foi excluído.", call("RecalculoCustosSP.excluirCustos", criterio).getChildText("msg"));
	}
}
