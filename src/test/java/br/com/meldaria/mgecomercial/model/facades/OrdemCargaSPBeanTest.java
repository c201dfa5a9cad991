/*
 * Tests for the OrdemCargaSP service. Each test seeds tables through sql, invokes service actions
 * with XML request bodies through call or failure, and then checks returned attributes, error
 * messages or table contents read back through column. The ordens fixture is shared by the first
 * two tests, and each of those tests calls it before anything else.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** OrdemCargaSP from the host's start. */
public class OrdemCargaSPBeanTest extends HostTestSupport {

	/** Load order 5 of company 1 (vehicle 3, driver 50) carries sales note 100 (NF-e); load order 6 carries nothing. */
	private void ordens() throws Exception {
		// Company 1's TPAMBMDFE of '2' and the TGFMDFE numbering row with series '1' are what the
		// created trip's TIPAMB and SERIE are later compared against.
		sql("INSERT INTO TGFEMP (CODEMP, TPAMBMDFE) VALUES (1, '2')", "INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, AUTOMATICO, CODMODDOC) VALUES ('TGFMDFE', 1, '1', 'S', 58)",
				"INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODVEICULO, CODPARCMOTORISTA) VALUES (1, 5, 3, 50)", "INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 6)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CODMODDOC) VALUES (3200, TIMESTAMP '2020-01-01 00:00:00', 'V', 55)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, TIPMOV, CODTIPOPER, DHTIPOPER) VALUES (100, 1, 5, 'V', 3200, TIMESTAMP '2020-01-01 00:00:00')");
	}

	/**
	 * Creates the trip, confirms it is linked, then checks three refusals that reuse the same
	 * fixture.
	 */
	@Test
	public void criarViagemOrdemCargaCriaAViagemComMotoristaEVinculaAOrdem() throws Throwable {
		ordens();
		// TGFVIA starts empty, so the first trip created gets number 1.
		String nuViagem = call("OrdemCargaSP.criarViagemOrdemCarga", "<requestBody><ordemCarga numOrdemCarga='5' codEmp='1'/></requestBody>").getAttributeValue("nuViagem");
		assertEquals("1", nuViagem);
		// "1:3:2:1:1" is company 1, vehicle 3 of load order 5, environment 2 from TGFEMP, series 1
		// from TGFNUM and modal 1, which no fixture sets.
		assertEquals(Arrays.asList("1:3:2:1:1"), column("SELECT CODEMP || ':' || CODVEIPRIN || ':' || TIPAMB || ':' || SERIE || ':' || TIPMODALMDFE FROM TGFVIA"));
		// Driver 50 of the load order becomes the trip's only driver row.
		assertEquals(Arrays.asList("1:50"), column("SELECT NUVIAG || ':' || CODPARC FROM TGFMDFMOT"));
		// Once linked, validation reports the same trip instead of failing.
		assertEquals("1", call("OrdemCargaSP.validaOrdemCarga", "<requestBody><ordemCarga numOrdemCarga='5' codEmp='1'/></requestBody>").getAttributeValue("nuViagem"));

		// A second link to the order's existing trip is refused, and the message names that trip.
		assertEquals("Ordem de carga já vinculada á viagem: 1", failure("OrdemCargaSP.vinculaOrdemCarga", "<requestBody><ordemCarga numOrdemCarga='5' codEmp='1' nuViag='1'/></requestBody>"));
		// Load order 6 has no trip, so validation fails.
		assertEquals("Ordem de carga não vinculada a nenhuma viagem.", failure("OrdemCargaSP.validaOrdemCarga", "<requestBody><ordemCarga numOrdemCarga='6' codEmp='1'/></requestBody>"));
		// Load order 6 carries no sales note, so no trip can be made from it.
		String erro = failure("OrdemCargaSP.criarViagemOrdemCarga", "<requestBody><ordemCarga numOrdemCarga='6' codEmp='1'/></requestBody>");
		assertEquals(true, erro.startsWith("Não foram encontrados documentos de venda"));
	}

	/**
	 * The manifest of trip 1 has status '3'; unlinking is refused only once a note of the order is
	 * in that manifest.
	 */
	@Test
	public void desvincularOrdemCargaSoRecusaNotaEmManifestoAprovado() throws Throwable {
		ordens();
		sql("INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, STATUSMDFE) VALUES (1, 1, '3')");
		String desvincular = "<requestBody><ordemCarga numOrdemCarga='5' codEmp='1' nuViag='1'/></requestBody>";
		// Note 100 is not yet in the manifest, so this call succeeds.
		call("OrdemCargaSP.desvincularOrdemCarga", desvincular);
		// Puts the order's sales note 100 into manifest 1 of trip 1.
		sql("INSERT INTO TGFMDFNOT (NUVIAG, SEQMDFE, NUNOTA) VALUES (1, 1, 100)");
		assertEquals("Não é possível desvincular ordem de carga que possui viagem vinculada ou manifestos aprovados!", failure("OrdemCargaSP.desvincularOrdemCarga", desvincular));
	}

	/**
	 * Vehicle fields and the owner's carrier flag come back as attributes of one veiculo element.
	 */
	@Test
	public void getInformacoesVeiculoLeOVeiculoESeuProprietario() throws Throwable {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TRANSPORTADORA) VALUES (8, 'TRANSP', 'S')", "INSERT INTO TGFVEI (CODVEICULO, CODPARC, PROPRIO, PESOMAX, M3MAX) VALUES (3, 8, 'N', 12000, 40)");
		Element veiculo = call("OrdemCargaSP.getInformacoesVeiculo", "<requestBody><param codVeiculo='3'/></requestBody>").getChild("veiculo");
		// "8:N:S:12000:40" joins owner partner 8, not-own vehicle, carrier 'S', maximum weight and
		// maximum volume.
		assertEquals("8:N:S:12000:40", veiculo.getAttributeValue("CODPARC") + ":" + veiculo.getAttributeValue("PROPRIO") + ":" + veiculo.getAttributeValue("TRANSPORTADORA") + ":" + veiculo.getAttributeValue("PESOMAX") + ":" + veiculo.getAttributeValue("M3MAX"));
		// An unknown vehicle gives an empty veiculo element rather than a failure.
		assertEquals(0, call("OrdemCargaSP.getInformacoesVeiculo", "<requestBody><param codVeiculo='4'/></requestBody>").getChild("veiculo").getAttributes().size());
	}
}
