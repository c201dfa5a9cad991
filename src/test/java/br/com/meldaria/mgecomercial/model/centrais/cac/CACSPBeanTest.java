/*
 * Unit tests for the freight-type and carrier rules of CACSPBean, run on a bean created with new
 * and on in-memory DynamicVOPojo records. Each test sets TIPFRETE ("S" or "N"), CODPARCTRANSP,
 * CODPARCTRANSPFINAL and linked carrier records on a note. It then calls validacaoTipoFrete,
 * validacaoTransportadora, getCodTransportadora, getDescTransportadora or isFreteIncluso, with the
 * permiteRateioExtraNota flag on or off. The JUnit fixtures are rebuilt before each test, so
 * properties set in one test do not carry into another. Validation tests expect either any
 * Exception or a message equal to the exact text built from the note's NUNOTA.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

import java.math.BigDecimal;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CACSPBeanTest {

	CACSPBean cacsp;
	DynamicVO notaVO;
	/**
	 * The getter tests link these to the note as Transportadora and TransportadoraFinal. Their
	 * CODPARC values 2 and 3 match the CODPARCTRANSP and CODPARCTRANSPFINAL set there, so the
	 * expected values identify which record the bean chose.
	 */
	DynamicVO transportadoraVO;
	DynamicVO transportadoraFinalVO;

	@Before
	public void setUp() throws Exception {
		this.cacsp = new CACSPBean();
		this.notaVO = new DynamicVOPojo();
		this.transportadoraVO = new DynamicVOPojo();
		this.transportadoraFinalVO = new DynamicVOPojo();

		// The expected messages format this value with %s, so BigDecimal.ONE makes each message
		// read "Nota 1 ...".
		notaVO.setProperty("NUNOTA", BigDecimal.ONE);

		transportadoraVO.setProperty("CODPARC", new BigDecimal(2));
		transportadoraVO.setProperty("DESCRPARC", "Transportadora 2");

		transportadoraFinalVO.setProperty("CODPARC", new BigDecimal(3));
		transportadoraFinalVO.setProperty("DESCRPARC", "Transportadora 3");
	}


	@Test(expected = Exception.class)
	public void testValidacaoTipoFrete_permiteRateioExtraNotaDesligado_tipFreteAntS_lancaException() throws Exception {
		String tipFreteAnt = "S";
		boolean permiteRateioExtraNota = false;

		// With the flag off, a previous freight type of "S" must be rejected even though the note
		// has no TIPFRETE set.
		cacsp.validacaoTipoFrete(tipFreteAnt, notaVO, permiteRateioExtraNota);
		// Reached only when no exception was thrown. AssertionError is an Error, not an Exception,
		// so it does not satisfy expected = Exception.class and the test fails.
		Assert.fail("Para tipFreteAnt = S e parâmetro permiteRateioExtraNota = desligado não foi lançada exceção esperada.");
	}

	@Test(expected = Exception.class)
	public void testValidacaoTipoFrete_permiteRateioExtraNotaDesligado_tipFreteAntN_notaVOTipoFreteS_lancaException() throws Exception {
		String tipFreteAnt = "N";
		notaVO.setProperty("TIPFRETE", "S");
		boolean permiteRateioExtraNota = false;

		// The previous type is "N" but the note's own TIPFRETE is "S", and that alone must be
		// rejected. With the flag off, both values have to be "N".
		cacsp.validacaoTipoFrete(tipFreteAnt, notaVO, permiteRateioExtraNota);
		Assert.fail("Para notaVO.TIPFRETE = S e parâmetro permiteRateioExtraNota = desligado não foi lançada exceção esperada.");
	}

	@Test
	public void testValidacaoTipoFrete_permiteRateioExtraNotaDesligado_tipFreteAntN_notaVOTipoFreteN_noException() throws Exception {
		String tipFreteAnt = "N";
		notaVO.setProperty("TIPFRETE", "N");
		boolean permiteRateioExtraNota = false;

		cacsp.validacaoTipoFrete(tipFreteAnt, notaVO, permiteRateioExtraNota);
	}

	@Test
	public void testValidacaoTipoFrete_permiteRateioExtraNotaLigado_noException() throws Exception {
		boolean permiteRateioExtraNota = true;
		// Null for both the previous type and the note must pass when the flag is on. The bean
		// therefore must not read either value before it checks the flag.
		cacsp.validacaoTipoFrete(null, null, permiteRateioExtraNota);
	}


	@Test
	public void testValidacaoTransportadora_FreteIncluso_SemTransportadora() {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = desligado, notaVO.TIPFRETE = S e notaVO.CODPARCTRANSP vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = false;
		notaVO.setProperty("TIPFRETE", "S");

		try {
			// With the flag off, TIPFRETE "S" and no CODPARCTRANSP, the missing-carrier message is
			// expected.
			cacsp.validacaoTransportadora(null, notaVO, permiteRateioExtraNota);
			// If no exception was thrown, this AssertionError is not caught by the Exception
			// handler below, so the test fails.
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			// Worked example: with NUNOTA 1 the expected text is "Nota 1 não possui Transportadora
			// cadastrada! ...". Any other message fails the assertTrue below, which reports the
			// actual message.
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s não possui Transportadora cadastrada! Para todas as notas selecionadas é necessário informar a Transportadora!", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteIncluso_ComTransportadora_SemTransportadoraFinal() {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S e notaVO.CODPARCTRANSPFINAL vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "S");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));

		try {
			// With the flag on and freight included, a carrier alone is not enough. A missing
			// CODPARCTRANSPFINAL must produce the final-carrier message.
			cacsp.validacaoTransportadora(null, notaVO, permiteRateioExtraNota);
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s possui frete incluso e não possui Transportadora Final cadastrada! Para notas com tipo de frete 'Incluso' é necessário informar a Transportadora Final!", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteIncluso_SemTransportadora_ComTransportadoraFinal() {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S, notaVO.CODPARCTRANSPFINAL = 3 e notaVO.CODPARCTRANSP vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "S");
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));

		try {
			// Having a final carrier does not excuse a missing CODPARCTRANSP. The missing-carrier
			// message is still expected.
			cacsp.validacaoTransportadora(null, notaVO, permiteRateioExtraNota);
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s não possui Transportadora cadastrada! Para todas as notas selecionadas é necessário informar a Transportadora!", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteIncluso_ComTransportadoraDiferente() throws Exception {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S, notaVO.CODPARCTRANSPFINAL = 3 e notaVO.CODPARCTRANSP = 2 e codParc = 1 não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "S");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));

		try {
			// codParc 1 matches neither CODPARCTRANSP 2 nor CODPARCTRANSPFINAL 3, so the
			// different-carrier message is expected.
			cacsp.validacaoTransportadora(new BigDecimal(1), notaVO, permiteRateioExtraNota);
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s com transportadora diferente! É necessário que a transportadora utilizada para o Frete Extra Nota seja igual em todas as notas selecionadas.", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteIncluso_ComTransportadoraFinal_ComTransportadoraIgual() throws Exception {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S, notaVO.CODPARCTRANSPFINAL = 3, notaVO.CODPARCTRANSP = 2 e codParc vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "S");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));

		// Passes with codParc 3, which equals CODPARCTRANSPFINAL 3 while CODPARCTRANSP is 2. With
		// the flag on and freight included, the comparison must use the final carrier.
		cacsp.validacaoTransportadora(new BigDecimal(3), notaVO, permiteRateioExtraNota);
	}


	@Test
	public void testValidacaoTransportadora_FreteExtraNota_SemTransportadora() {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = desligado, notaVO.TIPFRETE = N e notaVO.CODPARCTRANSP vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = false;
		notaVO.setProperty("TIPFRETE", "N");

		try {
			// With the flag off and freight type "N", a missing CODPARCTRANSP gives the same
			// missing-carrier message as the included-freight case.
			cacsp.validacaoTransportadora(null, notaVO, permiteRateioExtraNota);
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s não possui Transportadora cadastrada! Para todas as notas selecionadas é necessário informar a Transportadora!", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteExtra_SemTransportadora() {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S e notaVO.CODPARCTRANSPFINAL vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "N");

		try {
			// Turning the flag on does not relax the carrier requirement for freight type "N".
			cacsp.validacaoTransportadora(null, notaVO, permiteRateioExtraNota);
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s não possui Transportadora cadastrada! Para todas as notas selecionadas é necessário informar a Transportadora!", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteExtra_ComTransportadora_ComTransportadoraFinal() {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S, notaVO.CODPARCTRANSPFINAL = 3 e notaVO.CODPARCTRANSP vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "N");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));

		try {
			// For extra-note freight with the flag on, a final carrier must be rejected. codParc
			// is null here, so the expected message comes from the final-carrier rule.
			cacsp.validacaoTransportadora(null, notaVO, permiteRateioExtraNota);
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s possui frete 'Extra Nota' e possui Transportadora Final cadastrada! Para notas com tipo de frete 'Extra Nota' a Transportadora Final não pode ser informada!", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteExtra_ComTransportadoraDiferente() throws Exception {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S, notaVO.CODPARCTRANSP = 3 e codParc = 2 não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "N");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(3));

		try {
			// codParc 2 against CODPARCTRANSP 3 gives the different-carrier message. No final
			// carrier is set, so only the main carrier is compared.
			cacsp.validacaoTransportadora(new BigDecimal(2), notaVO, permiteRateioExtraNota);
			Assert.fail(msgErroNaoEsperado);
		} catch (Exception e) {
			boolean msgEsperada = e.getMessage().equals(String.format("Nota %s com transportadora diferente! É necessário que a transportadora utilizada para o Frete Extra Nota seja igual em todas as notas selecionadas.", notaVO.asBigDecimal("NUNOTA")));
			Assert.assertTrue(e.getMessage(), msgEsperada);
		}
	}

	@Test
	public void testValidacaoTransportadora_permiteRateioExtraNota_FreteExtra_ComTransportadoraIgual() throws Exception {
		String msgErroNaoEsperado = "Para parâmetro permiteRateioExtraNota = ligado, notaVO.TIPFRETE = S, notaVO.CODPARCTRANSP = 3 e codParc vazio não foi lançada exceção esperada.";
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "N");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(3));

		// Equal codes, 3 and 3, pass. For freight type "N", the comparison is against
		// CODPARCTRANSP.
		cacsp.validacaoTransportadora(new BigDecimal(3), notaVO, permiteRateioExtraNota);

	}


	@Test
	public void testGetDadosTransportadora_freteExtra() throws Exception {
		boolean permiteRateioExtraNota = false;
		notaVO.setProperty("TIPFRETE", "N");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));
		notaVO.setProperty("Transportadora", transportadoraVO);
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));
		notaVO.setProperty("TransportadoraFinal", transportadoraFinalVO);

		// With the flag off, the main carrier record is read even though TransportadoraFinal is
		// also present. Expected values: code 2, "Transportadora 2".
		Assert.assertEquals(transportadoraVO.asBigDecimal("CODPARC"), cacsp.getCodTransportadora(notaVO, permiteRateioExtraNota));
		// The field name passed, "DESCRPARC", is the property read from whichever carrier record
		// the bean picks.
		Assert.assertEquals(transportadoraVO.asString("DESCRPARC"), cacsp.getDescTransportadora(notaVO, "DESCRPARC", permiteRateioExtraNota));
	}

	@Test
	public void testGetDadosTransportadora_freteIncluso() throws Exception {
		boolean permiteRateioExtraNota = false;
		notaVO.setProperty("TIPFRETE", "S");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));
		notaVO.setProperty("Transportadora", transportadoraVO);
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));
		notaVO.setProperty("TransportadoraFinal", transportadoraFinalVO);

		// With the flag off, included freight still yields the main carrier (2). The final carrier
		// is ignored whenever the flag is off.
		Assert.assertEquals(transportadoraVO.asBigDecimal("CODPARC"), cacsp.getCodTransportadora(notaVO, permiteRateioExtraNota));
		Assert.assertEquals(transportadoraVO.asString("DESCRPARC"), cacsp.getDescTransportadora(notaVO, "DESCRPARC", permiteRateioExtraNota));
	}

	@Test
	public void testGetDadosTransportadora_permiteRateioExtraNota_freteExtra() throws Exception {
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "N");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));
		notaVO.setProperty("Transportadora", transportadoraVO);
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));
		notaVO.setProperty("TransportadoraFinal", transportadoraFinalVO);

		// With the flag on and freight type "N", the result is again the main carrier (2).
		Assert.assertEquals(transportadoraVO.asBigDecimal("CODPARC"), cacsp.getCodTransportadora(notaVO, permiteRateioExtraNota));
		Assert.assertEquals(transportadoraVO.asString("DESCRPARC"), cacsp.getDescTransportadora(notaVO, "DESCRPARC", permiteRateioExtraNota));
	}

	@Test
	public void testGetDescTransportadora_permiteRateioExtraNota_freteIncluso() throws Exception {
		boolean permiteRateioExtraNota = true;
		notaVO.setProperty("TIPFRETE", "S");
		notaVO.setProperty("CODPARCTRANSP", new BigDecimal(2));
		notaVO.setProperty("Transportadora", transportadoraVO);
		notaVO.setProperty("CODPARCTRANSPFINAL", new BigDecimal(3));
		notaVO.setProperty("TransportadoraFinal", transportadoraFinalVO);

		// Only the combination of flag on and TIPFRETE "S" switches to TransportadoraFinal. The
		// expected values are code 3 and "Transportadora 3".
		Assert.assertEquals(transportadoraFinalVO.asBigDecimal("CODPARC"), cacsp.getCodTransportadora(notaVO, permiteRateioExtraNota));
		Assert.assertEquals(transportadoraFinalVO.asString("DESCRPARC"), cacsp.getDescTransportadora(notaVO, "DESCRPARC", permiteRateioExtraNota));
	}

	@Test
	public void testIsFreteIncluso_freteIncluso() throws Exception {
		notaVO.setProperty("TIPFRETE", "S");
		// TIPFRETE "S" must map to true.
		Assert.assertEquals(true, cacsp.isFreteIncluso(this.notaVO));
	}

	@Test
	public void testIsFreteIncluso_freteExtraNota() throws Exception {
		notaVO.setProperty("TIPFRETE", "N");
		// TIPFRETE "N" must map to false.
		Assert.assertEquals(false, cacsp.isFreteIncluso(this.notaVO));
	}

}
